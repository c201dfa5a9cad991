/*
 * Home for PlanejamentoEntregaSP: look it up by COMP_NAME or JNDI_NAME, then call create() for a
 * remote reference.
 */
package br.com.meldaria.mgecomercial.model.facades;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

public interface PlanejamentoEntregaSPHome extends EJBHome
{
  public static final String COMP_NAME = "java:comp/env/ejb/PlanejamentoEntregaSP";
  public static final String JNDI_NAME = "mge/com/ejb/session/PlanejamentoEntregaSP";

  /**
   * Throws CreateException when the container cannot supply an instance.
   */
  public abstract PlanejamentoEntregaSP create()
    throws CreateException, RemoteException;
}

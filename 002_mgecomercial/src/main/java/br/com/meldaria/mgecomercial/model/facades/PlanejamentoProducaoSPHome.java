/*
 * Home for PlanejamentoProducaoSP: a client finds it under COMP_NAME or JNDI_NAME and calls
 * create() to receive a remote reference.
 */
package br.com.meldaria.mgecomercial.model.facades;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

public interface PlanejamentoProducaoSPHome extends EJBHome
{
  public static final String COMP_NAME = "java:comp/env/ejb/PlanejamentoProducaoSP";
  public static final String JNDI_NAME = "mge/com/ejb/session/PlanejamentoProducaoSP";

  /**
   * Throws CreateException if no instance can be created.
   */
  public abstract PlanejamentoProducaoSP create()
    throws CreateException, RemoteException;
}

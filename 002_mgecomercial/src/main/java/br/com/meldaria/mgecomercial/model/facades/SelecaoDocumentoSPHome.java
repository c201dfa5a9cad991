/*
 * Home for SelecaoDocumentoSP: look it up by COMP_NAME or JNDI_NAME, then call create() to get a
 * remote reference.
 */
package br.com.meldaria.mgecomercial.model.facades;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

public interface SelecaoDocumentoSPHome extends EJBHome
{
  public static final String COMP_NAME = "java:comp/env/ejb/SelecaoDocumentoSP";
  public static final String JNDI_NAME = "mge/com/ejb/session/SelecaoDocumentoSP";

  /**
   * Throws CreateException when the container cannot supply an instance.
   */
  public abstract SelecaoDocumentoSP create()
    throws CreateException, RemoteException;
}

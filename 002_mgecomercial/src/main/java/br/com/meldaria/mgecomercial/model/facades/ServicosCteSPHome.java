/*
 * Home for ServicosCteSP: a client finds it under COMP_NAME or JNDI_NAME and calls create() for a
 * remote reference.
 */
package br.com.meldaria.mgecomercial.model.facades;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

public interface ServicosCteSPHome extends EJBHome
{
  public static final String COMP_NAME = "java:comp/env/ejb/ServicosCteSP";
  public static final String JNDI_NAME = "mge/com/ejb/session/ServicosCteSP";

  public abstract ServicosCteSP create()
    throws CreateException, RemoteException;
}

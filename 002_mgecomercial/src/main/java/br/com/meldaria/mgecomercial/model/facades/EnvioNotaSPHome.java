/*
 * EJB home interface whose create() returns EnvioNotaSP references, reachable through the global
 * JNDI_NAME or the component-local COMP_NAME.
 */
package br.com.meldaria.mgecomercial.model.facades;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

public interface EnvioNotaSPHome extends EJBHome {
  public final static String JNDI_NAME = "mge/com/ejb/session/EnvioNotaSP";
  
  public final static String COMP_NAME = "java:comp/env/ejb/EnvioNotaSP";
  
  public EnvioNotaSP create() throws CreateException, RemoteException;
}

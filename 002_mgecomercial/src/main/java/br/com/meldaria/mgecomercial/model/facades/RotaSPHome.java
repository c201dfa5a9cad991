/*
 * Home for RotaSP: a client looks it up under COMP_NAME or JNDI_NAME and calls create() for a
 * remote reference.
 */
package br.com.meldaria.mgecomercial.model.facades;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

public interface RotaSPHome extends EJBHome
{
  public static final String COMP_NAME = "java:comp/env/ejb/RotaSP";
  public static final String JNDI_NAME = "mge/com/ejb/session/RotaSP";

  public abstract RotaSP create()
    throws CreateException, RemoteException;
}

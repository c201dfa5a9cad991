/*
 * Home for RecalculoPrecosSP: a client finds it under COMP_NAME or JNDI_NAME and calls create()
 * for a remote reference.
 */
package br.com.meldaria.mgecomercial.model.facades;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

public interface RecalculoPrecosSPHome extends EJBHome
{
  public static final String COMP_NAME = "java:comp/env/ejb/RecalculoPrecosSP";
  public static final String JNDI_NAME = "mge/com/ejb/session/RecalculoPrecosSP";

  public abstract RecalculoPrecosSP create()
    throws CreateException, RemoteException;
}

/*
 * Home for RateioDespesaSP: a client finds it under COMP_NAME or JNDI_NAME and calls create() for
 * a remote reference.
 */
package br.com.meldaria.mgecomercial.model.facades;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

public interface RateioDespesaSPHome extends EJBHome
{
  public static final String COMP_NAME = "java:comp/env/ejb/RateioDespesaSP";
  public static final String JNDI_NAME = "mge/com/ejb/session/RateioDespesaSP";

  public abstract RateioDespesaSP create()
    throws CreateException, RemoteException;
}

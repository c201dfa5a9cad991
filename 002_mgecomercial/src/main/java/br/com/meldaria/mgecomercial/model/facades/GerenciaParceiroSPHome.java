/*
 * EJB home interface whose create() returns a GerenciaParceiroSP remote reference. Clients look it
 * up by JNDI_NAME or, inside a component, by COMP_NAME.
 */
package br.com.meldaria.mgecomercial.model.facades;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

public abstract interface GerenciaParceiroSPHome
  extends EJBHome
{
  public static final String JNDI_NAME = "mge/com/ejb/session/GerenciaParceiroSP";
  public static final String COMP_NAME = "java:comp/env/ejb/GerenciaParceiroSP";
  
  public abstract GerenciaParceiroSP create()
    throws CreateException, RemoteException;
}

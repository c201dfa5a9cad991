/*
 * Home interface for ServicosNfeSP: clients look it up under one of the two names below, then call
 * create().
 */
package br.com.meldaria.mgecomercial.model.facades;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

public interface ServicosNfeSPHome extends EJBHome
{
	public static final String COMP_NAME="java:comp/env/ejb/ServicosNfeSP";
  public static final String JNDI_NAME="mge/com/ejb/session/ServicosNfeSP";
  
  public ServicosNfeSP create()
  	throws CreateException, RemoteException;
}

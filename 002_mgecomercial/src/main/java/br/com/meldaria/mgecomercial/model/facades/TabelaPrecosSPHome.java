/*
 * Home interface for TabelaPrecosSP: a client resolves it through COMP_NAME in its component
 * environment or through JNDI_NAME, then calls create().
 */
package br.com.meldaria.mgecomercial.model.facades;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

public interface TabelaPrecosSPHome extends EJBHome
{
	public static final String COMP_NAME="java:comp/env/ejb/TabelaPrecosSP";
  public static final String JNDI_NAME="mge/com/ejb/session/TabelaPrecosSP";
  
  public TabelaPrecosSP create()
  	throws CreateException, RemoteException;
}

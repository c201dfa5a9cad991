/*
 * Home interface for TipoNegociacaoSP: a client finds it by COMP_NAME within its component
 * environment or by JNDI_NAME, then calls create().
 */
package br.com.meldaria.mgecomercial.model.facades;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

public interface TipoNegociacaoSPHome extends EJBHome
{
	public static final String COMP_NAME="java:comp/env/ejb/TipoNegociacaoSP";
  public static final String JNDI_NAME="mge/com/ejb/session/TipoNegociacaoSP";
  
  public TipoNegociacaoSP create()
  	throws CreateException, RemoteException;
}

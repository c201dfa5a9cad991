/*
 * Home for NotasApuracaoReceitaSP. It is resolved through COMP_NAME or JNDI_NAME, and create()
 * returns a new remote stub.
 */
package br.com.meldaria.mgecomercial.model.facades;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

public interface NotasApuracaoReceitaSPHome extends EJBHome {
	
	public static final String COMP_NAME = "java:comp/env/ejb/NotasApuracaoReceitaSP";
	
	public static final String JNDI_NAME = "mge/com/ejb/session/NotasApuracaoReceitaSP";
	
	public NotasApuracaoReceitaSP create() throws CreateException, RemoteException;

}

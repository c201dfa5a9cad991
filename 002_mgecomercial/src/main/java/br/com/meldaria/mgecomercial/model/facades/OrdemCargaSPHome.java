/*
 * Home for OrdemCargaSP. It is resolved via COMP_NAME or JNDI_NAME, and create() yields a remote
 * stub.
 */
package br.com.meldaria.mgecomercial.model.facades;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

public interface OrdemCargaSPHome extends EJBHome {
	
	public static final String COMP_NAME = "java:comp/env/ejb/OrdemCargaSP";
	
	public static final String JNDI_NAME = "mge/com/ejb/session/OrdemCargaSP";
	
	public OrdemCargaSP create() throws CreateException, RemoteException;

}

/*
 * Home for NumeroSerieGlobalSP. JNDI_NAME carries the mgecom/ prefix, and create() returns a
 * remote stub after lookup.
 */
package br.com.meldaria.mgecomercial.model.facades;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

public interface NumeroSerieGlobalSPHome extends EJBHome {
	
	public static final String COMP_NAME = "java:comp/env/ejb/NumeroSerieGlobalSP";
	public static final String JNDI_NAME = "mgecom/ejb/session/NumeroSerieGlobalSP";


	public NumeroSerieGlobalSP create() throws CreateException, RemoteException;
}

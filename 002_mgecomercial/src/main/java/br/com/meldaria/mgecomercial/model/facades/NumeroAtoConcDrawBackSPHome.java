/*
 * Home for NumeroAtoConcDrawBackSP. Its JNDI_NAME uses the mgecom/ prefix, and create() returns
 * the remote stub after lookup.
 */
package br.com.meldaria.mgecomercial.model.facades;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

public interface NumeroAtoConcDrawBackSPHome extends EJBHome {
	
	public static final String COMP_NAME = "java:comp/env/ejb/NumeroAtoConcDrawBackSP";
	public static final String JNDI_NAME = "mgecom/ejb/session/NumeroAtoConcDrawBackSP";


	public NumeroAtoConcDrawBackSP create() throws CreateException, RemoteException;
}

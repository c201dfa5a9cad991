/*
 * Home for ModeloTOPSP. It is resolved by COMP_NAME or JNDI_NAME, and create() returns a remote
 * stub.
 */
package br.com.meldaria.mgecomercial.model.facades;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

public interface ModeloTOPSPHome extends EJBHome {
	
	public static final String COMP_NAME = "java:comp/env/ejb/ModeloTOPSP";
	
	public static final String JNDI_NAME = "mge/com/ejb/session/ModeloTOPSP";
	
	public ModeloTOPSP create() throws CreateException, RemoteException;

}

/*
 * Remote home for IntegracaoMOBISSP, resolved by COMP_NAME or JNDI_NAME; create returns the remote
 * stub.
 */
package br.com.meldaria.mgecomercial.model.facades;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

public interface IntegracaoMOBISSPHome extends EJBHome {
	public static final String COMP_NAME = "java:comp/env/ejb/IntegracaoMOBISSP";
	public static final String JNDI_NAME = "mge/com/ejb/session/IntegracaoMOBISSP";

	public IntegracaoMOBISSP create() throws CreateException, RemoteException;

}

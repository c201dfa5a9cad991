/*
 * Home for ManifestoMDFESP. COMP_NAME is the component-environment name, JNDI_NAME is the global
 * name, and create() hands back a new remote stub.
 */
package br.com.meldaria.mgecomercial.model.facades;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

public interface ManifestoMDFESPHome extends EJBHome {
	
	public static final String COMP_NAME = "java:comp/env/ejb/ManifestoMDFESP";
	public static final String JNDI_NAME = "mge/com/ejb/session/ManifestoMDFESP";

	public ManifestoMDFESP create() throws CreateException, RemoteException;

}

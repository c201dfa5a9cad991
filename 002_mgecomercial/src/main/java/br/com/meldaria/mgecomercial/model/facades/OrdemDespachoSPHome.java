/*
 * Home for OrdemDespachoSP. A client looks it up by COMP_NAME or JNDI_NAME and calls create() for
 * a remote stub.
 */
package br.com.meldaria.mgecomercial.model.facades;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

public interface OrdemDespachoSPHome extends EJBHome {
	
	public static final String COMP_NAME = "java:comp/env/ejb/OrdemDespachoSP";
	
	public static final String JNDI_NAME = "mge/com/ejb/session/OrdemDespachoSP";
	
	public OrdemDespachoSP create() throws CreateException, RemoteException;

}

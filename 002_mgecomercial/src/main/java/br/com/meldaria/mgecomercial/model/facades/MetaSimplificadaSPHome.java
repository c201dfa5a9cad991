/*
 * Home for MetaSimplificadaSP. COMP_NAME serves component-environment lookup, JNDI_NAME serves
 * global lookup, and create() yields a remote stub.
 */
package br.com.meldaria.mgecomercial.model.facades;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

public interface MetaSimplificadaSPHome extends EJBHome {
	
	public static final String COMP_NAME = "java:comp/env/ejb/MetaSimplificadaSP";
	
	public static final String JNDI_NAME = "mge/com/ejb/session/MetaSimplificadaSP";
	
	public MetaSimplificadaSP create() throws CreateException, RemoteException;

}

/*
 * Home for MatrizAnaliseGiroSP. Clients resolve it through COMP_NAME or JNDI_NAME and call
 * create() to receive a new remote stub.
 */
package br.com.meldaria.mgecomercial.model.facades;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

public interface MatrizAnaliseGiroSPHome extends EJBHome {
	
	public static final String COMP_NAME = "java:comp/env/ejb/MatrizAnaliseGiroSP";
	
	public static final String JNDI_NAME = "mge/com/ejb/session/MatrizAnaliseGiroSP";
	
	public MatrizAnaliseGiroSP create() throws CreateException, RemoteException;

}

/*
 * Home for PagamentoFreteOCSP. It is resolved by COMP_NAME or JNDI_NAME, and create() returns a
 * new remote stub.
 */
package br.com.meldaria.mgecomercial.model.facades;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

public interface PagamentoFreteOCSPHome extends EJBHome {
	
	public static final String COMP_NAME = "java:comp/env/ejb/PagamentoFreteOCSP";
	
	public static final String JNDI_NAME = "mge/com/ejb/session/PagamentoFreteOCSP";
	
	public PagamentoFreteOCSP create() throws CreateException, RemoteException;

}

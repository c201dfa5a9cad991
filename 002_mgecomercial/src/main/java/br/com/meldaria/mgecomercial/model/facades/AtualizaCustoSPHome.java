/*
 * Remote home for AtualizaCustoSP: clients look it up by COMP_NAME or JNDI_NAME and call create
 * for a reference.
 */
package br.com.meldaria.mgecomercial.model.facades;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

public interface AtualizaCustoSPHome extends EJBHome {
	public final static String COMP_NAME = "java:comp/env/ejb/AtualizaCustoSP";
	public final static String JNDI_NAME = "mge/com/ejb/session/AtualizaCustoSP";

	public AtualizaCustoSP create() throws CreateException, RemoteException;
}

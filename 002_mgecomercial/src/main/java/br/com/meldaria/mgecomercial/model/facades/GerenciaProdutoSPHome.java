/*
 * Remote home for GerenciaProdutoSP: look it up by COMP_NAME through a component reference, or by
 * the global JNDI_NAME, then call create.
 */
package br.com.meldaria.mgecomercial.model.facades;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

public interface GerenciaProdutoSPHome extends EJBHome {
	public static final String COMP_NAME = "java:comp/env/ejb/GerenciaProdutoSP";
	public static final String JNDI_NAME = "mge/com/ejb/session/GerenciaProdutoSP";

	public GerenciaProdutoSP create() throws CreateException, RemoteException;

}

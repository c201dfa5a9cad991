/*
 * Home interface whose no-argument create() returns a ClassificadoresProdutoSP, looked up by
 * COMP_NAME or JNDI_NAME.
 */
package br.com.meldaria.mgecomercial.model.facades;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

public interface ClassificadoresProdutoSPHome extends EJBHome {

	static final String COMP_NAME = "java:comp/env/ejb/ClassificadoresProdutoSP";
	static final String JNDI_NAME = "mge/com/ejb/session/ClassificadoresProdutoSP";

	ClassificadoresProdutoSP create() throws CreateException, RemoteException;

}

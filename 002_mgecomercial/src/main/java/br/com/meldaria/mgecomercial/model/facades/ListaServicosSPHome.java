/*
 * Remote home for ListaServicosSP: a client looks up COMP_NAME or JNDI_NAME, then calls create to
 * get the stub.
 */
package br.com.meldaria.mgecomercial.model.facades;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

public interface ListaServicosSPHome extends EJBHome {
	public static final String COMP_NAME = "java:comp/env/ejb/ListaServicosSP";
	public static final String JNDI_NAME = "mge/com/ejb/session/ListaServicosSP";

	public ListaServicosSP create() throws CreateException, RemoteException;

}

/*
 * Remote home for GerenciaVendedorSP, reached through the component reference COMP_NAME or the
 * global JNDI_NAME; create returns the remote stub.
 */
package br.com.meldaria.mgecomercial.model.facades;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

public interface GerenciaVendedorSPHome extends EJBHome {
	public static final String COMP_NAME = "java:comp/env/ejb/GerenciaVendedorSP";
	public static final String JNDI_NAME = "mge/com/ejb/session/GerenciaVendedorSP";

	public GerenciaVendedorSP create() throws CreateException, RemoteException;

}

/*
 * Remote home for GerenciaVeiculosSP, found by the component reference COMP_NAME or the global
 * JNDI_NAME; create returns the remote stub.
 */
package br.com.meldaria.mgecomercial.model.facades;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

public interface GerenciaVeiculosSPHome extends EJBHome {
	public static final String COMP_NAME = "java:comp/env/ejb/GerenciaVeiculosSP";
	public static final String JNDI_NAME = "mge/com/ejb/session/GerenciaVeiculosSP";

	public GerenciaVeiculosSP create() throws CreateException, RemoteException;

}

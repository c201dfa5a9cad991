/*
 * Remote home for IntercambioEletronicoDadosSP. Unlike its sibling homes, its JNDI_NAME uses the
 * mge/comercial path rather than mge/com, so lookups must use this exact string.
 */
package br.com.meldaria.mgecomercial.model.facades;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

public interface IntercambioEletronicoDadosSPHome extends EJBHome {
	public static final String COMP_NAME = "java:comp/env/ejb/IntercambioEletronicoDadosSP";
	public static final String JNDI_NAME = "mge/comercial/ejb/session/IntercambioEletronicoDadosSP";

	public IntercambioEletronicoDadosSP create() throws CreateException, RemoteException;

}

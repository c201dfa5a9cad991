/*
 * Remote home for ImpressaoEtiquetaSP, found by COMP_NAME or JNDI_NAME; create returns the remote
 * stub.
 */
package br.com.meldaria.mgecomercial.model.facades;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

public interface ImpressaoEtiquetaSPHome extends EJBHome {
	public static final String COMP_NAME = "java:comp/env/ejb/ImpressaoEtiquetaSP";
	public static final String JNDI_NAME = "mge/com/ejb/session/ImpressaoEtiquetaSP";

	public ImpressaoEtiquetaSP create() throws CreateException, RemoteException;

}

/*
 * Remote home for ImpressaoEtiquetaVolConferenciaSP: a client resolves COMP_NAME via its
 * environment reference, or JNDI_NAME globally, then calls create.
 */
package br.com.meldaria.mgecomercial.model.facades;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

public interface ImpressaoEtiquetaVolConferenciaSPHome extends EJBHome {
	public static final String COMP_NAME = "java:comp/env/ejb/ImpressaoEtiquetaVolConferenciaSP";
	public static final String JNDI_NAME = "mge/com/ejb/session/ImpressaoEtiquetaVolConferenciaSP";

	public ImpressaoEtiquetaVolConferenciaSP create() throws CreateException, RemoteException;

}

/*
 * Remote home for AtualizaPrecoVendaPelaCompraSP: COMP_NAME and JNDI_NAME locate it, and create
 * returns a remote reference.
 */
package br.com.meldaria.mgecomercial.model.facades;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

public interface AtualizaPrecoVendaPelaCompraSPHome extends EJBHome {
	public final static String COMP_NAME = "java:comp/env/ejb/AtualizaPrecoVendaPelaCompraSP";
	public final static String JNDI_NAME = "mge/com/ejb/session/AtualizaPrecoVendaPelaCompraSP";

	public AtualizaPrecoVendaPelaCompraSP create() throws CreateException, RemoteException;
}

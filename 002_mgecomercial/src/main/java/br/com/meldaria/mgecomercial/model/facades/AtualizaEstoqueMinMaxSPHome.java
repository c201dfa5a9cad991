/*
 * Remote home for AtualizaEstoqueMinMaxSP: look it up by COMP_NAME or JNDI_NAME, then call create
 * for a remote reference.
 */
package br.com.meldaria.mgecomercial.model.facades;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

public interface AtualizaEstoqueMinMaxSPHome extends EJBHome {
	public final static String COMP_NAME = "java:comp/env/ejb/AtualizaEstoqueMinMaxSP";
	public final static String JNDI_NAME = "mge/com/ejb/session/AtualizaEstoqueMinMaxSP";

	public AtualizaEstoqueMinMaxSP create() throws CreateException, RemoteException;
}

/*
 * Remote home for AtualizacaoRealizadoSP: look it up by COMP_NAME or JNDI_NAME, then call create
 * for a remote reference.
 */
package br.com.meldaria.mgecomercial.model.facades;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

public interface AtualizacaoRealizadoSPHome extends EJBHome {
	public final static String COMP_NAME = "java:comp/env/ejb/AtualizacaoRealizadoSP";
	public final static String JNDI_NAME = "mge/com/ejb/session/AtualizacaoRealizadoSP";

	public AtualizacaoRealizadoSP create() throws CreateException, RemoteException;
}

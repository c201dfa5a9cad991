/*
 * Remote home for CadastroSefazSP: clients look it up by COMP_NAME or JNDI_NAME and call create
 * for a reference.
 */
package br.com.meldaria.mgecomercial.model.facades;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

public interface CadastroSefazSPHome extends EJBHome {
	public final static String COMP_NAME = "java:comp/env/ejb/CadastroSefazSP";
	public final static String JNDI_NAME = "mge/com/ejb/session/CadastroSefazSP";

	public CadastroSefazSP create() throws CreateException, RemoteException;
}

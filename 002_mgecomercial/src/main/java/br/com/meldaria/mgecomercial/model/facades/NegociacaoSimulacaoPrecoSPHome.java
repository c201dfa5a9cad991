/*
 * Home for NegociacaoSimulacaoPrecoSP. A client looks it up by COMP_NAME or JNDI_NAME, then calls
 * create() to obtain a remote session stub.
 */
package br.com.meldaria.mgecomercial.model.facades;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

public interface NegociacaoSimulacaoPrecoSPHome extends EJBHome {
	
	public static final String COMP_NAME = "java:comp/env/ejb/NegociacaoSimulacaoPrecoSP";
	public static final String JNDI_NAME = "mge/com/ejb/session/NegociacaoSimulacaoPrecoSP";


	public NegociacaoSimulacaoPrecoSP create() throws CreateException, RemoteException;
}

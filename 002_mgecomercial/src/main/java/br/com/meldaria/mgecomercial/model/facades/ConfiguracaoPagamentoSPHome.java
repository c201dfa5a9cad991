/*
 * Home interface whose no-argument create() returns a ConfiguracaoPagamentoSP, found under either
 * name below.
 */
package br.com.meldaria.mgecomercial.model.facades;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

public interface ConfiguracaoPagamentoSPHome extends EJBHome {

	static final String COMP_NAME = "java:comp/env/ejb/ConfiguracaoPagamentoSP";
	static final String JNDI_NAME = "mge/com/ejb/session/ConfiguracaoPagamentoSP";

	ConfiguracaoPagamentoSP create() throws CreateException, RemoteException;

}

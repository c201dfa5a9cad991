/*
 * Remote home for ImportacaoTabelasProdutosPrecosSP, resolved by the component reference COMP_NAME
 * or the global JNDI_NAME; create yields the remote stub.
 */
package br.com.meldaria.mgecomercial.model.facades;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

public interface ImportacaoTabelasProdutosPrecosSPHome extends EJBHome {
	public static final String COMP_NAME = "java:comp/env/ejb/ImportacaoTabelasProdutosPrecosSP";
	public static final String JNDI_NAME = "mge/com/ejb/session/ImportacaoTabelasProdutosPrecosSP";

	public ImportacaoTabelasProdutosPrecosSP create() throws CreateException, RemoteException;

}

/*
 * Local home for ImportacaoPedidosKIAJobLocal. Its JNDI_NAME is a bare name without the session
 * path prefix, and create declares no RemoteException.
 */
package br.com.meldaria.mgecomercial.model.facades;

import javax.ejb.CreateException;
import javax.ejb.EJBLocalHome;

public interface ImportacaoPedidosKIAJobLocalHome extends EJBLocalHome {
	static final String COMP_NAME="java:comp/env/ejb/ImportacaoPedidosKIAJobLocal";
	static final String JNDI_NAME="ImportacaoPedidosKIAJobLocal";
	
	public abstract ImportacaoPedidosKIAJobLocal create() throws CreateException;
}

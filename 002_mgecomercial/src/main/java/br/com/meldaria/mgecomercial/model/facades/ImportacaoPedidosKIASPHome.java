/*
 * Remote home for ImportacaoPedidosKIASP: look up COMP_NAME or JNDI_NAME, then call create to
 * obtain the remote stub.
 */
package br.com.meldaria.mgecomercial.model.facades;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

public interface ImportacaoPedidosKIASPHome extends EJBHome {
	public static final String COMP_NAME = "java:comp/env/ejb/ImportacaoPedidosKIASP";
    public static final String JNDI_NAME = "mge/com/ejb/session/ImportacaoPedidosKIASP";
    public ImportacaoPedidosKIASP create() throws CreateException, RemoteException;
	
}

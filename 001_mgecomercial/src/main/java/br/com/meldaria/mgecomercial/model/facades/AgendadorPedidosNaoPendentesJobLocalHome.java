/*
 * Local EJB home for the scheduler job: create returns the local interface, and the constants hold
 * its component-environment and global JNDI lookup names.
 */
package br.com.meldaria.mgecomercial.model.facades;

import javax.ejb.CreateException;
import javax.ejb.EJBLocalHome;

public interface AgendadorPedidosNaoPendentesJobLocalHome extends EJBLocalHome {

	public static final String COMP_NAME = "java:comp/env/ejb/AgendadorPedidosNaoPendentesJobLocal";

	public static final String JNDI_NAME = "AgendadorPedidosNaoPendentesJobLocal";

	AgendadorPedidosNaoPendentesJobLocal create() throws CreateException;

}

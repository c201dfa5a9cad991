/*
 * Local EJB home whose create() returns the job interface; COMP_NAME is the java:comp/env
 * reference, and JNDI_NAME equals the interface's simple name.
 */
package br.com.meldaria.mgecomercial.model.facades;

import javax.ejb.CreateException;
import javax.ejb.EJBLocalHome;

public abstract interface AgendadorValidacaoPedidoVendaPendenteJobLocalHome  extends EJBLocalHome {
	public static final String COMP_NAME = "java:comp/env/ejb/AgendadorValidacaoPedidoVendaPendenteJobLocal";
	public static final String JNDI_NAME = "AgendadorValidacaoPedidoVendaPendenteJobLocal";
	public abstract AgendadorValidacaoPedidoVendaPendenteJobLocal create() throws CreateException;
}

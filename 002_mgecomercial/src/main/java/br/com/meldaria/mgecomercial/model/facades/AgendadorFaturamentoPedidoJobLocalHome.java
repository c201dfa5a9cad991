/*
 * Local EJB home whose create() yields the job interface, with COMP_NAME under java:comp/env and
 * JNDI_NAME equal to the interface's simple name.
 */
package br.com.meldaria.mgecomercial.model.facades;

import javax.ejb.CreateException;
import javax.ejb.EJBLocalHome;

public abstract interface AgendadorFaturamentoPedidoJobLocalHome extends
		EJBLocalHome {
	public static final String COMP_NAME = "java:comp/env/ejb/AgendadorFaturamentoPedidoJobLocal";

	public static final String JNDI_NAME = "AgendadorFaturamentoPedidoJobLocal";

	public abstract AgendadorFaturamentoPedidoJobLocal create()
			throws CreateException;
}

/*
 * Home interface whose no-argument create() returns a CalculoCustoBaseadoFinanceiroSP remote
 * object.
 */
package br.com.meldaria.mgecomercial.model.facades;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

public interface CalculoCustoBaseadoFinanceiroSPHome extends EJBHome {

	/**
	 * COMP_NAME resolves only inside a component's java:comp/env context, while JNDI_NAME is
	 * looked up in the global namespace.
	 */
	static final String COMP_NAME = "java:comp/env/ejb/CalculoCustoBaseadoFinanceiroSP";
	static final String JNDI_NAME = "mge/com/ejb/session/CalculoCustoBaseadoFinanceiroSP";

	CalculoCustoBaseadoFinanceiroSP create() throws CreateException, RemoteException;

}

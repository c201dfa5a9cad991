/*
 * EJB home interface whose create() returns ConsolidadorGerenteOnlineSP remote references;
 * JNDI_NAME is the global lookup name and COMP_NAME the component-scoped java:comp/env reference.
 */
package br.com.meldaria.mgecomercial.model.facades;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

public interface ConsolidadorGerenteOnlineSPHome extends EJBHome {
	final static String JNDI_NAME = "mge/com/ejb/session/ConsolidadorGerenteOnlineSP";
	final static String COMP_NAME = "java:comp/env/ejb/ConsolidadorGerenteOnlineSP";
	public ConsolidadorGerenteOnlineSP create() throws CreateException, RemoteException;
}

/*
 * Home interface whose no-argument create() returns a ConfiguradorLayoutNotaSP, looked up by
 * COMP_NAME or JNDI_NAME.
 */
package br.com.meldaria.mgecomercial.model.facades;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

public interface ConfiguradorLayoutNotaSPHome extends EJBHome {

	static final String COMP_NAME = "java:comp/env/ejb/ConfiguradorLayoutNotaSP";
	static final String JNDI_NAME = "mge/com/ejb/session/ConfiguradorLayoutNotaSP";

	ConfiguradorLayoutNotaSP create() throws CreateException, RemoteException;
}

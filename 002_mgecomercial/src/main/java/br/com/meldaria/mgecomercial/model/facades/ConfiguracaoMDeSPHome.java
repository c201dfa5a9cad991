/*
 * Home interface whose no-argument create() returns a ConfiguracaoMDeSP through either lookup
 * name.
 */
package br.com.meldaria.mgecomercial.model.facades;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

public interface ConfiguracaoMDeSPHome extends EJBHome {

	static final String COMP_NAME = "java:comp/env/ejb/ConfiguracaoMDeSP";
	static final String JNDI_NAME = "mge/com/ejb/session/ConfiguracaoMDeSP";

	ConfiguracaoMDeSP create() throws CreateException, RemoteException;

}

/*
 * Home interface whose no-argument create() yields a ConfiguracaoEmailReciverSP, looked up by
 * COMP_NAME or JNDI_NAME.
 */
package br.com.meldaria.mgecomercial.model.facades;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

public interface ConfiguracaoEmailReciverSPHome extends EJBHome {

	static final String COMP_NAME = "java:comp/env/ejb/ConfiguracaoEmailReciverSP";
	static final String JNDI_NAME = "mge/com/ejb/session/ConfiguracaoEmailReciverSP";

	ConfiguracaoEmailReciverSP create() throws CreateException, RemoteException;

}

/*
 * Home interface whose no-argument create() returns a ConferenciaSP, reachable under either name
 * below.
 */
package br.com.meldaria.mgecomercial.model.facades;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

public interface ConferenciaSPHome extends EJBHome {

	static final String COMP_NAME = "java:comp/env/ejb/ConferenciaSP";
	static final String JNDI_NAME = "mge/com/ejb/session/ConferenciaSP";

	ConferenciaSP create() throws CreateException, RemoteException;

}

/*
 * Home interface whose no-argument create() returns a CalculoPrecosCustosSP remote object,
 * reachable under either name below.
 */
package br.com.meldaria.mgecomercial.model.facades;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

public interface CalculoPrecosCustosSPHome extends EJBHome {

	static final String COMP_NAME = "java:comp/env/ejb/CalculoPrecosCustosSP";
	static final String JNDI_NAME = "mge/com/ejb/session/CalculoPrecosCustosSP";

	CalculoPrecosCustosSP create() throws CreateException, RemoteException;
}

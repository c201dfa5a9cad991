/*
 * Home interface whose no-argument create() returns a CentralVendaRapidaSP, found through its
 * component-local or global name.
 */
package br.com.meldaria.mgecomercial.model.facades;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

public interface CentralVendaRapidaSPHome extends EJBHome {

	static final String COMP_NAME = "java:comp/env/ejb/CentralVendaRapidaSP";
	static final String JNDI_NAME = "mge/com/ejb/session/CentralVendaRapidaSP";

	CentralVendaRapidaSP create() throws CreateException, RemoteException;
}

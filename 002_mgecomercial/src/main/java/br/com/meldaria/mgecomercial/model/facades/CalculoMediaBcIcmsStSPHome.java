/*
 * Home interface that produces CalculoMediaBcIcmsStSP through a no-argument create(). COMP_NAME is
 * looked up under java:comp/env, and JNDI_NAME in the global namespace.
 */
package br.com.meldaria.mgecomercial.model.facades;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

public interface CalculoMediaBcIcmsStSPHome extends EJBHome {

	static final String COMP_NAME = "java:comp/env/ejb/CalculoMediaBcIcmsStSP";
	static final String JNDI_NAME = "mge/com/ejb/session/CalculoMediaBcIcmsStSP";

	CalculoMediaBcIcmsStSP create() throws CreateException, RemoteException;

}

/*
 * Home interface whose no-argument create() yields a CalculoLimiteCreditoSP. The two constants
 * give its component-local and global lookup names.
 */
package br.com.meldaria.mgecomercial.model.facades;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

public interface CalculoLimiteCreditoSPHome extends EJBHome {

	static final String COMP_NAME = "java:comp/env/ejb/CalculoLimiteCreditoSP";
	static final String JNDI_NAME = "mge/com/ejb/session/CalculoLimiteCreditoSP";

	CalculoLimiteCreditoSP create() throws CreateException, RemoteException;

}

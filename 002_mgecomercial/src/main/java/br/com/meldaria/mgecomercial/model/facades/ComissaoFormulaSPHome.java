/*
 * Home interface whose no-argument create() yields a ComissaoFormulaSP through either lookup name.
 */
package br.com.meldaria.mgecomercial.model.facades;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

public interface ComissaoFormulaSPHome extends EJBHome {

	static final String COMP_NAME = "java:comp/env/ejb/ComissaoFormulaSP";
	static final String JNDI_NAME = "mge/com/ejb/session/ComissaoFormulaSP";

	ComissaoFormulaSP create() throws CreateException, RemoteException;

}

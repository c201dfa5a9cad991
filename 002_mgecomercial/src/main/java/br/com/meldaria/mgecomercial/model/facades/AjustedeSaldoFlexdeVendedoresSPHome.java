/*
 * Remote EJB home: COMP_NAME is the component-environment name, JNDI_NAME is the global name, and
 * create gives a new remote AjustedeSaldoFlexdeVendedoresSP reference.
 */
package br.com.meldaria.mgecomercial.model.facades;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

public interface AjustedeSaldoFlexdeVendedoresSPHome extends EJBHome {
	public final static String COMP_NAME = "java:comp/env/ejb/AjustedeSaldoFlexdeVendedoresSP";
	public final static String JNDI_NAME = "mge/com/ejb/session/AjustedeSaldoFlexdeVendedoresSP";

	public AjustedeSaldoFlexdeVendedoresSP create() throws CreateException,
			RemoteException;
}

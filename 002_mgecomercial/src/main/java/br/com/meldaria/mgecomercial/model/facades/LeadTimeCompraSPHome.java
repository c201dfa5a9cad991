/*
 * Remote home for LeadTimeCompraSP, resolved by COMP_NAME or JNDI_NAME; create returns the remote
 * stub.
 */
package br.com.meldaria.mgecomercial.model.facades;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

public interface LeadTimeCompraSPHome extends EJBHome {
	public static final String COMP_NAME = "java:comp/env/ejb/LeadTimeCompraSP";
	public static final String JNDI_NAME = "mge/com/ejb/session/LeadTimeCompraSP";

	public LeadTimeCompraSP create() throws CreateException, RemoteException;

}

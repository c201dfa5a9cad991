/*
 * Remote home for AliquotaICMSSP: look it up by COMP_NAME or JNDI_NAME, then call create to get a
 * remote reference.
 */
package br.com.meldaria.mgecomercial.model.facades;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

public interface AliquotaICMSSPHome extends EJBHome {
	public final static String COMP_NAME = "java:comp/env/ejb/AliquotaICMSSP";
	public final static String JNDI_NAME = "mge/com/ejb/session/AliquotaICMSSP";

	public AliquotaICMSSP create() throws CreateException, RemoteException;
}

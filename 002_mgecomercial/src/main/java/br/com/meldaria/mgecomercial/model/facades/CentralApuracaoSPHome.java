/*
 * Home interface for CentralApuracaoSP: look it up by COMP_NAME or JNDI_NAME, narrow it, then call
 * the no-argument create().
 */
package br.com.meldaria.mgecomercial.model.facades;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

public interface CentralApuracaoSPHome extends EJBHome {

	static final String COMP_NAME = "java:comp/env/ejb/CentralApuracaoSP";
	static final String JNDI_NAME = "mge/com/ejb/session/CentralApuracaoSP";

	CentralApuracaoSP create() throws CreateException, RemoteException;

}

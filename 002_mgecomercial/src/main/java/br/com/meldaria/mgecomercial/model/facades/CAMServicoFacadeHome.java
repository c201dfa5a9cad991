/*
 * Remote home for CAMServicoFacade: create returns a remote reference looked up by COMP_NAME or
 * JNDI_NAME.
 */
package br.com.meldaria.mgecomercial.model.facades;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

public interface CAMServicoFacadeHome extends EJBHome {
	public final static String COMP_NAME = "java:comp/env/ejb/CAMServicoFacade";
	/**
	 * This global name differs from COMP_NAME, so each lookup must use the constant that matches
	 * its context.
	 */
	public final static String JNDI_NAME = "mge/com/ejb/session/CAMServicoFacadeBean";

	public CAMServicoFacade create() throws CreateException, RemoteException;
}

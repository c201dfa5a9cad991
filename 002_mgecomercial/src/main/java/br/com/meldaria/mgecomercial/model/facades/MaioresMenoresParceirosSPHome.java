/*
 * EJB home interface. A client looks it up by COMP_NAME or JNDI_NAME, then calls create() to
 * obtain a remote MaioresMenoresParceirosSP session object.
 */
package br.com.meldaria.mgecomercial.model.facades;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

public interface MaioresMenoresParceirosSPHome extends EJBHome {
	
	public static final String COMP_NAME = "java:comp/env/ejb/MaioresMenoresParceirosSP";
	
	public static final String JNDI_NAME = "mge/com/ejb/session/MaioresMenoresParceirosSP";
	
	public MaioresMenoresParceirosSP create() throws CreateException, RemoteException;

}

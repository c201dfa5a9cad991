/*
 * Home for MapaFormacaoCargaSP. It is looked up under COMP_NAME within the component environment
 * or under JNDI_NAME globally, and create() returns a remote stub.
 */
package br.com.meldaria.mgecomercial.model.facades;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

public interface MapaFormacaoCargaSPHome extends EJBHome {
	
	public static final String COMP_NAME = "java:comp/env/ejb/MapaFormacaoCargaSP";
	
	public static final String JNDI_NAME = "mge/com/ejb/session/MapaFormacaoCargaSP";
	
	public MapaFormacaoCargaSP create() throws CreateException, RemoteException;

}

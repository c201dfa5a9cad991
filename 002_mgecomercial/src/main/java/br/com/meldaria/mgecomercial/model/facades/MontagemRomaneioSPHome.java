/*
 * Home for MontagemRomaneioSP. JNDI_NAME starts with mgecom/, not the mge/com/ used by most
 * sibling homes, so lookups must match it exactly.
 */
package br.com.meldaria.mgecomercial.model.facades;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

public interface MontagemRomaneioSPHome extends EJBHome {
	
	public static final String COMP_NAME = "java:comp/env/ejb/MontagemRomaneioSP";
	public static final String JNDI_NAME = "mgecom/ejb/session/MontagemRomaneioSP";

	public MontagemRomaneioSP create() throws CreateException, RemoteException;
}

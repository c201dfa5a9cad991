/*
 * Home interface whose no-argument create() returns a CompensacaoDevolucaoSP. Lookups by JNDI_NAME
 * must use that exact string.
 */
package br.com.meldaria.mgecomercial.model.facades;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

public interface CompensacaoDevolucaoSPHome extends EJBHome {

	static final String COMP_NAME = "java:comp/env/ejb/CompensacaoDevolucaoSP";
	static final String JNDI_NAME = "mge/com/ejb/session/CompensacaoDevolucaoSPBean";

	CompensacaoDevolucaoSP create() throws CreateException, RemoteException;

}

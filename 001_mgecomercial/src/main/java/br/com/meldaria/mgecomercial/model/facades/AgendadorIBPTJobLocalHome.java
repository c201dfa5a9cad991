/*
 * Local home for the IBPT job, naming its component and JNDI lookup paths and creating its local
 * view.
 */
package br.com.meldaria.mgecomercial.model.facades;

import javax.ejb.CreateException;
import javax.ejb.EJBLocalHome;

public interface AgendadorIBPTJobLocalHome extends EJBLocalHome {
	String COMP_NAME = "java:comp/env/ejb/AgendadorIBPTJobLocal";
	String JNDI_NAME = "AgendadorIBPTJobLocal";

	AgendadorIBPTJobLocal create() throws CreateException;
}

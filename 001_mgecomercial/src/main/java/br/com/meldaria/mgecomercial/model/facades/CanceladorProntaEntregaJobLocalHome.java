/*
 * Local EJB home that creates the cancellation job bean, with its component-environment and JNDI
 * lookup names.
 */
package br.com.meldaria.mgecomercial.model.facades;

import javax.ejb.CreateException;
import javax.ejb.EJBLocalHome;

public interface CanceladorProntaEntregaJobLocalHome extends EJBLocalHome {  
	
	public static final String COMP_NAME = "java:comp/env/ejb/CanceladorProntaEntregaJobLocal";

	public static final String JNDI_NAME = "CanceladorProntaEntregaJobLocal";

	public CanceladorProntaEntregaJobLocal create() throws CreateException;  
	
}

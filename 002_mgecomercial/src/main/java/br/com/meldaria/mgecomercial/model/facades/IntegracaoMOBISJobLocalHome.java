/*
 * Local home for IntegracaoMOBISJobLocal. Its JNDI_NAME carries no session path prefix, and create
 * throws only CreateException.
 */
package br.com.meldaria.mgecomercial.model.facades;

import javax.ejb.CreateException;
import javax.ejb.EJBLocalHome;

public interface IntegracaoMOBISJobLocalHome extends EJBLocalHome {
	static final String COMP_NAME="java:comp/env/ejb/IntegracaoMOBISJobLocal";
	static final String JNDI_NAME="IntegracaoMOBISJobLocal";
	
	public abstract IntegracaoMOBISJobLocal create() throws CreateException;
}

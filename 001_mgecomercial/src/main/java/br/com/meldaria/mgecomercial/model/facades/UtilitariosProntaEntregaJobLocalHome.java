/*
 * Local home the container uses to create local references to the job bean, plus their lookup
 * names.
 */
package br.com.meldaria.mgecomercial.model.facades;

import javax.ejb.CreateException;
import javax.ejb.EJBLocalHome;

/*************************************************************************
 *  Interface LOCALHOME de Sessao para o Bean EJB UtilitariosProntaEntregaJobBean
 ***************************************************/
public interface UtilitariosProntaEntregaJobLocalHome 
	extends EJBLocalHome {

	/**
	 * Resolved within the caller's java:comp/env context, unlike the bare JNDI_NAME.
	 */
	public static final String COMP_NAME="java:comp/env/ejb/UtilitariosProntaEntregaJobLocal";
	public static final String JNDI_NAME="UtilitariosProntaEntregaJobLocal";

	UtilitariosProntaEntregaJobLocal create()
		throws CreateException;
}

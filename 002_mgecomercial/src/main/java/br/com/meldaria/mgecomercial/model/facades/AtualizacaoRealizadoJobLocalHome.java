/*
 * Local EJB home: it is found under COMP_NAME or JNDI_NAME, and create returns an in-process
 * AtualizacaoRealizadoJobLocal reference.
 */
package br.com.meldaria.mgecomercial.model.facades;

import javax.ejb.CreateException;
import javax.ejb.EJBLocalHome;

public interface AtualizacaoRealizadoJobLocalHome extends EJBLocalHome {

	public final static String COMP_NAME = "java:comp/env/ejb/AtualizacaoRealizadoJobLocal";
	public final static String JNDI_NAME = "AtualizacaoRealizadoJobLocal";
	
	public AtualizacaoRealizadoJobLocal create() throws CreateException;
}

/*
 * Local EJB home: in-process clients look the bean up under COMP_NAME or JNDI_NAME and call create
 * to get an AgrupadorProgramacaoCargaJobLocal reference.
 */
package br.com.meldaria.mgecomercial.model.facades;

import javax.ejb.CreateException;
import javax.ejb.EJBLocalHome;

public interface AgrupadorProgramacaoCargaJobLocalHome extends EJBLocalHome {
	public final static String COMP_NAME = "java:comp/env/ejb/AgrupadorProgramacaoCargaJobLocal";
	public final static String JNDI_NAME = "AgrupadorProgramacaoCargaJobLocal";

	public AgrupadorProgramacaoCargaJobLocal create() throws CreateException;
}

/*
 * Local home through which the container creates EnviadorProntaEntregaJobLocal objects; COMP_NAME
 * is the java:comp/env path and JNDI_NAME the bare name for looking this home up.
 */
package br.com.meldaria.mgecomercial.model.facades;

import javax.ejb.CreateException;
import javax.ejb.EJBLocalHome;

public abstract interface EnviadorProntaEntregaJobLocalHome
  extends EJBLocalHome
{
  public static final String COMP_NAME = "java:comp/env/ejb/EnviadorProntaEntregaJobLocal";
  public static final String JNDI_NAME = "EnviadorProntaEntregaJobLocal";
  
  public abstract EnviadorProntaEntregaJobLocal create()
    throws CreateException;
}

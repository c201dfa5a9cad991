/*
 * EJB home interface whose create() returns a ConsultaProdutosSP remote reference, looked up
 * globally by JNDI_NAME or locally by COMP_NAME.
 */
package br.com.meldaria.mgecomercial.model.facades;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

public interface ConsultaProdutosSPHome extends EJBHome {
  public static final String COMP_NAME = "java:comp/env/ejb/ConsultaProdutosSP";
  
  public static final String JNDI_NAME = "mge/com/ejb/session/ConsultaProdutosSP";
  
  public ConsultaProdutosSP create() throws CreateException, RemoteException;
}

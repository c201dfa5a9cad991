/*
 * EJB home interface whose create() returns EPIFuncaoSP references, reachable through the global
 * JNDI_NAME or the component-local COMP_NAME.
 */
package br.com.meldaria.mgecomercial.model.facades;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

public interface EPIFuncaoSPHome extends EJBHome {
  public final static String JNDI_NAME = "mge/com/ejb/session/EPIFuncaoSP";
  
  public final static String COMP_NAME = "java:comp/env/ejb/EPIFuncaoSP";
  
  public EPIFuncaoSP create() throws CreateException, RemoteException;
}

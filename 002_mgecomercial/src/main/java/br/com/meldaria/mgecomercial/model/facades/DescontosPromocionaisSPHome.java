/*
 * EJB home interface whose create() returns DescontosPromocionaisSP references, published under
 * the global JNDI_NAME and the component-local COMP_NAME.
 */
package br.com.meldaria.mgecomercial.model.facades;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

public interface DescontosPromocionaisSPHome extends EJBHome {
  public final static String JNDI_NAME = "mge/com/ejb/session/DescontosPromocionaisSP";
  
  public final static String COMP_NAME = "java:comp/env/ejb/DescontosPromocionaisSP";
  
  public DescontosPromocionaisSP create() throws CreateException, RemoteException;
}

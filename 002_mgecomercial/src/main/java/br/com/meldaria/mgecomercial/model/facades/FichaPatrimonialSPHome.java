/*
 * EJB home interface whose create() returns a FichaPatrimonialSP remote reference, published
 * globally under JNDI_NAME and in the component environment under COMP_NAME.
 */
package br.com.meldaria.mgecomercial.model.facades;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

public abstract interface FichaPatrimonialSPHome
  extends EJBHome
{
  public static final String JNDI_NAME = "mge/com/ejb/session/FichaPatrimonialSP";
  public static final String COMP_NAME = "java:comp/env/ejb/FichaPatrimonialSP";
  
  public abstract FichaPatrimonialSP create()
    throws CreateException, RemoteException;
}

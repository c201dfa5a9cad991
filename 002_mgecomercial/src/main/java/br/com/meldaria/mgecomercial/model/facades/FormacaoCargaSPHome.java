/*
 * EJB home interface whose create() returns a FormacaoCargaSP remote reference; JNDI_NAME is its
 * global lookup name and COMP_NAME its component-environment name.
 */
package br.com.meldaria.mgecomercial.model.facades;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

public abstract interface FormacaoCargaSPHome
  extends EJBHome
{
  public static final String JNDI_NAME = "mge/com/ejb/session/FormacaoCargaSP";
  public static final String COMP_NAME = "java:comp/env/ejb/FormacaoCargaSP";
  
  public abstract FormacaoCargaSP create()
    throws CreateException, RemoteException;
}

/*
 * EJB home interface used to obtain FichaParceiroSP instances: create() returns a new remote
 * reference, JNDI_NAME is the global lookup name and COMP_NAME the java:comp/env reference name.
 */
package br.com.meldaria.mgecomercial.model.facades;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

public abstract interface FichaParceiroSPHome
  extends EJBHome
{
  public static final String JNDI_NAME = "mge/com/ejb/session/FichaParceiroSP";
  public static final String COMP_NAME = "java:comp/env/ejb/FichaParceiroSP";
  
  public abstract FichaParceiroSP create()
    throws CreateException, RemoteException;
}

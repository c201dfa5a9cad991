/*
 * EJB home for the IBPTSP session bean: the constants give its global JNDI name and
 * component-local reference, and create returns the remote interface.
 */
package br.com.meldaria.mgecomercial.model.facades;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

public interface IBPTSPHome extends EJBHome
{
  public static final String JNDI_NAME = "mge/com/ejb/session/IBPTSP";
  public static final String COMP_NAME = "java:comp/env/ejb/IBPTSP";

  public abstract IBPTSP create()
    throws CreateException, RemoteException;
}

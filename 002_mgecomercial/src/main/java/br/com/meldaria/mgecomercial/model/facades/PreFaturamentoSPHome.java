/*
 * Home for PreFaturamentoSP: look it up by COMP_NAME or JNDI_NAME, then call create() to obtain a
 * remote reference.
 */
package br.com.meldaria.mgecomercial.model.facades;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

public interface PreFaturamentoSPHome extends EJBHome
{
  public static final String COMP_NAME = "java:comp/env/ejb/PreFaturamentoSP";
  public static final String JNDI_NAME = "mge/com/ejb/session/PreFaturamentoSP";

  public abstract PreFaturamentoSP create()
    throws CreateException, RemoteException;
}

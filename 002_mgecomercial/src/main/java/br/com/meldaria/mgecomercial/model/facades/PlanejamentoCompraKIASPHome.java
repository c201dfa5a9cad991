/*
 * Home interface for PlanejamentoCompraKIASP: a client looks this home up under one of the two
 * names below, narrows it, then calls create() to get a remote reference.
 */
package br.com.meldaria.mgecomercial.model.facades;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

public interface PlanejamentoCompraKIASPHome extends EJBHome
{
  /**
   * Resolves only inside the caller's own java:comp/env namespace, so it needs a matching EJB
   * reference declared there.
   */
  public static final String COMP_NAME = "java:comp/env/ejb/PlanejamentoCompraKIASP";
  public static final String JNDI_NAME = "mge/com/ejb/session/PlanejamentoCompraKIASP";

  public abstract PlanejamentoCompraKIASP create()
    throws CreateException, RemoteException;
}

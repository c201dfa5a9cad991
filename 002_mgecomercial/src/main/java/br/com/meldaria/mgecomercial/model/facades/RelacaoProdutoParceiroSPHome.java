/*
 * Home for RelacaoProdutoParceiroSP: look it up by COMP_NAME or JNDI_NAME, then call create() to
 * get a remote reference.
 */
package br.com.meldaria.mgecomercial.model.facades;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

public interface RelacaoProdutoParceiroSPHome extends EJBHome
{
  public static final String COMP_NAME = "java:comp/env/ejb/RelacaoProdutoParceiroSP";
  public static final String JNDI_NAME = "mge/com/ejb/session/RelacaoProdutoParceiroSP";

  /**
   * Throws CreateException when no instance can be made.
   */
  public abstract RelacaoProdutoParceiroSP create()
    throws CreateException, RemoteException;
}

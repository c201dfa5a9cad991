/*
 * Home for PrecoMedioProdutoEmpresaSP: a client looks it up under COMP_NAME or JNDI_NAME and calls
 * create() for a remote reference.
 */
package br.com.meldaria.mgecomercial.model.facades;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

public interface PrecoMedioProdutoEmpresaSPHome extends EJBHome
{
  public static final String COMP_NAME = "java:comp/env/ejb/PrecoMedioProdutoEmpresaSP";
  public static final String JNDI_NAME = "mge/com/ejb/session/PrecoMedioProdutoEmpresaSP";

  /**
   * Throws CreateException when the container cannot provide an instance.
   */
  public abstract PrecoMedioProdutoEmpresaSP create()
    throws CreateException, RemoteException;
}

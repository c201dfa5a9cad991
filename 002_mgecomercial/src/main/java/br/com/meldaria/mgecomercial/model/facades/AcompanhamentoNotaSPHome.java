/*
 * Remote EJB home whose create() returns an AcompanhamentoNotaSP; COMP_NAME is the java:comp/env
 * reference and JNDI_NAME a separate lookup name.
 */
package br.com.meldaria.mgecomercial.model.facades;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

public abstract interface AcompanhamentoNotaSPHome extends EJBHome
{
  public static final String COMP_NAME = "java:comp/env/ejb/AcompanhamentoNotaSP";
  public static final String JNDI_NAME = "mge/com/ejb/session/AcompanhamentoNotaSP";

  public abstract AcompanhamentoNotaSP create()
    throws CreateException, RemoteException;
}

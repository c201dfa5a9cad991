/*
 * EJB home interface whose create() returns FichaConteudoImportacaoSP references, published under
 * the global JNDI_NAME and the component-scoped java:comp/env COMP_NAME.
 */
package br.com.meldaria.mgecomercial.model.facades;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

public interface FichaConteudoImportacaoSPHome extends EJBHome {
  public final static String JNDI_NAME = "mge/com/ejb/session/FichaConteudoImportacaoSP";
  
  public final static String COMP_NAME = "java:comp/env/ejb/FichaConteudoImportacaoSP";
  
  public FichaConteudoImportacaoSP create() throws CreateException, RemoteException;
}

/*
 * EJB home interface whose create() returns a FormulaComposicaoProdutoSP remote reference,
 * registered globally as JNDI_NAME and locally under the java:comp/env name COMP_NAME.
 */
package br.com.meldaria.mgecomercial.model.facades;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

public abstract interface FormulaComposicaoProdutoSPHome
  extends EJBHome
{
  public static final String JNDI_NAME = "mge/com/ejb/session/FormulaComposicaoProdutoSP";
  public static final String COMP_NAME = "java:comp/env/ejb/FormulaComposicaoProdutoSP";
  
  public abstract FormulaComposicaoProdutoSP create()
    throws CreateException, RemoteException;
}

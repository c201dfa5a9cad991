/*
 * Remote EJB business interface exposing getResumoMateriaPrima and getCustos. Both read their
 * input from a ServiceContext and return nothing, so replies go through that context.
 */
package br.com.meldaria.mgecomercial.model.facades;

import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.ws.ServiceContext;

import java.rmi.RemoteException;

import javax.ejb.EJBObject;

public interface FormulaComposicaoProdutoSP
  extends EJBObject
{
  public abstract void getResumoMateriaPrima(ServiceContext ctx)
    throws MGEModelException, RemoteException;
  
  public abstract void getCustos(ServiceContext ctx)
    throws MGEModelException, RemoteException;
}

/*
 * Remote EJB interface exposing copiarTabelaPrecos and inserirProdutosGrade, each driven only by a
 * ServiceContext and returning nothing, so inputs and outputs travel through that context.
 */
package br.com.meldaria.mgecomercial.model.facades;

import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.ws.ServiceContext;

import java.rmi.RemoteException;

import javax.ejb.EJBObject;

public interface TabelaPrecosSP extends EJBObject
{
  public void copiarTabelaPrecos(ServiceContext servicecontext)
    throws MGEModelException, RemoteException;

  public void inserirProdutosGrade(ServiceContext servicecontext)
    throws MGEModelException, RemoteException;
}

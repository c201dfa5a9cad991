/*
 * Remote EJB interface whose seven operations each take a single ServiceContext and return void,
 * so every input and result passes through that context or through side effects. Clients obtain it
 * from TipoNegociacaoSPHome.create(), and every call may fail with MGEModelException from the
 * model layer or RemoteException from the remote transport.
 */
package br.com.meldaria.mgecomercial.model.facades;

import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.ws.ServiceContext;

import java.rmi.RemoteException;

import javax.ejb.EJBObject;

public interface TipoNegociacaoSP extends EJBObject
{
  /**
   * calculaEsalvaParcelas and salvaParcelas are separate remote calls with identical signatures;
   * nothing here shows whether one delegates to the other.
   */
  public void calculaEsalvaParcelas(ServiceContext servicecontext)
    throws MGEModelException, RemoteException;

  public void salvaParcelas(ServiceContext servicecontext)
    throws MGEModelException, RemoteException;

  public void carregaParametros(ServiceContext servicecontext)
    throws MGEModelException, RemoteException;

  public void apresentaNegociacoes(ServiceContext servicecontext)
    throws MGEModelException, RemoteException;

  public void carregaDadosNegociacao(ServiceContext servicecontext)
    throws MGEModelException, RemoteException;

  public void importaTabelaVendedor(ServiceContext servicecontext)
    throws MGEModelException, RemoteException;
    
  public void importaTaxasEspeciais(ServiceContext servicecontext)
  throws MGEModelException, RemoteException;
}

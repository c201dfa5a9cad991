/*
 * Remote EJB interface with seven operations of identical shape: a ServiceContext goes in, void
 * comes back, and MGEModelException or RemoteException may be thrown. Callers obtain the object
 * from PlanejamentoEntregaSPHome.create() first, and because no method returns a value, whatever a
 * call produces is not delivered as a return value.
 */
package br.com.meldaria.mgecomercial.model.facades;

import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.ws.ServiceContext;

import java.rmi.RemoteException;

import javax.ejb.EJBObject;

public interface PlanejamentoEntregaSP extends EJBObject
{
  /**
   * Both declared exceptions are checked, so every caller must catch or rethrow MGEModelException
   * and RemoteException.
   */
  public abstract void aprovarPlanejamento(ServiceContext serviceContext)
    throws MGEModelException, RemoteException;

  public abstract void alteraSituacaoPlanejamento(ServiceContext serviceContext)
    throws MGEModelException, RemoteException;

  public abstract void cancelarPlanejamento(ServiceContext serviceContext)
    throws MGEModelException, RemoteException;

  public abstract void buscarContatosDistribuirItens(ServiceContext serviceContext)
    throws MGEModelException, RemoteException;

  public abstract void buscarContatos(ServiceContext serviceContext)
    throws MGEModelException, RemoteException;

  public abstract void limparContatos(ServiceContext serviceContext)
    throws MGEModelException, RemoteException;

  public abstract void validaTop(ServiceContext serviceContext)
    throws MGEModelException, RemoteException;
}

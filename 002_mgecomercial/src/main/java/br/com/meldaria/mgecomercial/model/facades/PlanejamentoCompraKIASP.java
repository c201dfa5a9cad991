/*
 * Remote EJB interface with five operations that share one shape: a ServiceContext is the only
 * argument and nothing is returned, so no result comes back as a return value. A client first
 * obtains an instance through PlanejamentoCompraKIASPHome.create() and then invokes these methods
 * on it.
 */
package br.com.meldaria.mgecomercial.model.facades;

import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.ws.ServiceContext;

import java.rmi.RemoteException;

import javax.ejb.EJBObject;

public interface PlanejamentoCompraKIASP extends EJBObject
{
  /**
   * As EJB remote methods must, declares RemoteException for failures of the remote call, kept
   * apart from the MGEModelException that the operation itself may raise.
   */
  public abstract void removerPlanejamento(ServiceContext serviceContext)
    throws MGEModelException, RemoteException;

  public abstract void criaPlanejamento(ServiceContext serviceContext)
    throws MGEModelException, RemoteException;

  public abstract void gerarPedidos(ServiceContext serviceContext)
    throws MGEModelException, RemoteException;

  public abstract void carregarGradeProjecaoEstoque(ServiceContext serviceContext)
    throws MGEModelException, RemoteException;

  public abstract void processarPlanejamento(ServiceContext serviceContext)
    throws MGEModelException, RemoteException;
}

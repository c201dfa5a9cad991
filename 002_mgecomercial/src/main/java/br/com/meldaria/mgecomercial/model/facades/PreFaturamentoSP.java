/*
 * Remote EJB interface with four void operations, each taking a ServiceContext as its only
 * argument and declaring MGEModelException and RemoteException. Instances come from
 * PreFaturamentoSPHome.create().
 */
package br.com.meldaria.mgecomercial.model.facades;

import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.ws.ServiceContext;

import java.rmi.RemoteException;

import javax.ejb.EJBObject;

public interface PreFaturamentoSP extends EJBObject
{
  /**
   * Despite the get prefix, the result type is void, so nothing is handed back as a return value.
   */
  public abstract void getFaturasOrdemCarga(ServiceContext serviceContext)
    throws MGEModelException, RemoteException;

  public abstract void montaAvisoConfirmacaoOrdemCarga(ServiceContext serviceContext)
    throws MGEModelException, RemoteException;

  public abstract void processaEtiqueta(ServiceContext serviceContext)
    throws MGEModelException, RemoteException;

  public abstract void confirmarOrdemCarga(ServiceContext serviceContext)
    throws MGEModelException, RemoteException;
}

/*
 * Remote EJB interface with three void operations, each taking only a ServiceContext and declaring
 * MGEModelException and RemoteException. The object is obtained from RateioDespesaSPHome.create().
 */
package br.com.meldaria.mgecomercial.model.facades;

import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.ws.ServiceContext;

import java.rmi.RemoteException;

import javax.ejb.EJBObject;

public interface RateioDespesaSP extends EJBObject
{
  public abstract void salvarBens(ServiceContext serviceContext)
    throws MGEModelException, RemoteException;

  public abstract void salvarNota(ServiceContext serviceContext)
    throws MGEModelException, RemoteException;

  public abstract void concluirRateio(ServiceContext serviceContext)
    throws MGEModelException, RemoteException;
}

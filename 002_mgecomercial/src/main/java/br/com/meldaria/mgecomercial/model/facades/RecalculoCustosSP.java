/*
 * Remote EJB interface with three void operations, each taking a ServiceContext and declaring
 * MGEModelException and RemoteException. Callers obtain it through RecalculoCustosSPHome.create()
 * before invoking any method.
 */
package br.com.meldaria.mgecomercial.model.facades;

import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.ws.ServiceContext;

import java.rmi.RemoteException;

import javax.ejb.EJBObject;

public interface RecalculoCustosSP extends EJBObject
{
  public abstract void calcularCustoEntrada(ServiceContext serviceContext)
    throws MGEModelException, RemoteException;

  public abstract void calcularCustoMedio(ServiceContext serviceContext)
    throws MGEModelException, RemoteException;

  public abstract void excluirCustos(ServiceContext serviceContext)
    throws MGEModelException, RemoteException;
}

/*
 * Remote EJB interface with two void operations, each taking a ServiceContext and declaring
 * MGEModelException and RemoteException. Callers obtain it through RecalculoPrecosSPHome.create().
 */
package br.com.meldaria.mgecomercial.model.facades;

import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.ws.ServiceContext;

import java.rmi.RemoteException;

import javax.ejb.EJBObject;

public interface RecalculoPrecosSP extends EJBObject
{
  public abstract void getInfoEmpresa(ServiceContext serviceContext)
    throws MGEModelException, RemoteException;

  public abstract void recalcularPrecoTabela(ServiceContext serviceContext)
    throws MGEModelException, RemoteException;
}

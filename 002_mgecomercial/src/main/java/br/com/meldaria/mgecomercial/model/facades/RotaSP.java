/*
 * Remote EJB interface exposing one void operation that takes a ServiceContext and declares
 * MGEModelException and RemoteException.
 */
package br.com.meldaria.mgecomercial.model.facades;

import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.ws.ServiceContext;

import java.rmi.RemoteException;

import javax.ejb.EJBObject;

public interface RotaSP extends EJBObject
{
  public abstract void atualizaCategoriasRotas(ServiceContext serviceContext)
    throws MGEModelException, RemoteException;
}

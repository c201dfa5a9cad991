/*
 * Remote EJB interface with a single void operation, geracaoDados, taking a ServiceContext and
 * declaring MGEModelException and RemoteException.
 */
package br.com.meldaria.mgecomercial.model.facades;

import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.ws.ServiceContext;

import java.rmi.RemoteException;

import javax.ejb.EJBObject;

public interface PrecoMedioProdutoEmpresaSP extends EJBObject
{
  public abstract void geracaoDados(ServiceContext serviceContext)
    throws MGEModelException, RemoteException;
}

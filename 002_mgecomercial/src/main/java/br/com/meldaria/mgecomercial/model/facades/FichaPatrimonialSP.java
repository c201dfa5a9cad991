/*
 * Remote EJB business interface with a single method, excluirDepreciacao, which receives its input
 * through a ServiceContext and returns nothing.
 */
package br.com.meldaria.mgecomercial.model.facades;

import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.ws.ServiceContext;

import java.rmi.RemoteException;

import javax.ejb.EJBObject;

public interface FichaPatrimonialSP
  extends EJBObject
{
  public abstract void excluirDepreciacao(ServiceContext ctx)
    throws MGEModelException, RemoteException;
}

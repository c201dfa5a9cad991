/*
 * Remote EJB interface offering salvarAcompanhamentoNota and excluirAcompanhamentoNota, each
 * taking the caller's ServiceContext and failing with MGEModelException or RemoteException.
 */
package br.com.meldaria.mgecomercial.model.facades;

import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.ws.ServiceContext;

import java.rmi.RemoteException;

import javax.ejb.EJBObject;

public abstract interface AcompanhamentoNotaSP extends EJBObject
{
  public abstract void salvarAcompanhamentoNota(ServiceContext ctx)
    throws MGEModelException, RemoteException;

  public abstract void excluirAcompanhamentoNota(ServiceContext ctx)
    throws MGEModelException, RemoteException;
}

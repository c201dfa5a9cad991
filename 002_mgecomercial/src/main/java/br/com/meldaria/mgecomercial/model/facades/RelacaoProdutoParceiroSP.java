/*
 * Remote EJB interface with three void operations taking a ServiceContext. Every one declares
 * plain Exception, so callers cannot narrow their handling to a single model exception type.
 */
package br.com.meldaria.mgecomercial.model.facades;

import br.com.meldaria.ws.ServiceContext;

import java.rmi.RemoteException;

import javax.ejb.EJBObject;

/**
 * Instances come from RelacaoProdutoParceiroSPHome.create().
 */
public interface RelacaoProdutoParceiroSP extends EJBObject
{
  public abstract void getFiltrosTOP(ServiceContext serviceContext)
    throws Exception, RemoteException;

  public abstract void consultar(ServiceContext serviceContext)
    throws Exception, RemoteException;

  public abstract void getDetalhe(ServiceContext serviceContext)
    throws Exception, RemoteException;
}

/*
 * Remote EJB interface for credit-account operations. These cover field descriptions and options,
 * average days overdue, credit lookup, client insert or update, paged client search, fetching and
 * removing a client, and instalment status overall and for the current month. Each operation takes
 * only a ServiceContext and returns void, so its input and any reply travel through that context.
 */
package br.com.meldaria.mgecomercial.model.facades;

import br.com.meldaria.ws.ServiceContext;

import java.rmi.RemoteException;

import javax.ejb.EJBObject;

public abstract interface CrediarioSP extends EJBObject
{
  /**
   * Declares the checked Exception in addition to RemoteException, so callers must handle any
   * exception type.
   */
  public abstract void getDescricaoAndOpcaoCampos(ServiceContext paramServiceContext)
    throws Exception, RemoteException;

  public abstract void getMediaDiasAtraso(ServiceContext paramServiceContext)
    throws Exception, RemoteException;

  public abstract void getCredito(ServiceContext paramServiceContext)
    throws Exception, RemoteException;

  public abstract void insertOrUpdateClienteCrediario(ServiceContext paramServiceContext)
    throws Exception, RemoteException;

  public abstract void getClientesWithPaginacaoAndPesquisa(ServiceContext paramServiceContext)
    throws Exception, RemoteException;

  public abstract void getCliente(ServiceContext paramServiceContext)
    throws Exception, RemoteException;

  public abstract void removerCliente(ServiceContext paramServiceContext)
    throws Exception, RemoteException;

  public abstract void getSituacaoParcelasCrediario(ServiceContext paramServiceContext)
    throws Exception, RemoteException;

  public abstract void getSituacaoParcelasCrediarioMesRecorrente(ServiceContext paramServiceContext)
    throws Exception, RemoteException;
}

/*
 * Remote EJB interface with five void operations that take a ServiceContext. All five declare
 * plain Exception, so a caller must be ready for any checked exception rather than one
 * model-specific type.
 */
package br.com.meldaria.mgecomercial.model.facades;

import br.com.meldaria.ws.ServiceContext;

import java.rmi.RemoteException;

import javax.ejb.EJBObject;

public interface PromocoesSP extends EJBObject
{
  /**
   * RemoteException is named even though Exception already covers it, because EJB remote-interface
   * methods must list it.
   */
  public abstract void getGruposPromocoes(ServiceContext serviceContext)
    throws Exception, RemoteException;

  public abstract void validaProdutoOuGrupo(ServiceContext serviceContext)
    throws Exception, RemoteException;

  public abstract void getProdutoProdutos(ServiceContext serviceContext)
    throws Exception, RemoteException;

  public abstract void getDadosDescontosByGrupoDesc(ServiceContext serviceContext)
    throws Exception, RemoteException;

  public abstract void gerarDescontos(ServiceContext serviceContext)
    throws Exception, RemoteException;
}

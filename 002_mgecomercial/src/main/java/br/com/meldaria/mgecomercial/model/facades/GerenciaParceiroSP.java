/*
 * Remote EJB business interface of the GerenciaParceiroSP session bean, created through
 * GerenciaParceiroSPHome. All its methods take a ServiceContext, return void and may throw
 * MGEModelException or RemoteException. Inputs and any results therefore pass only through the
 * context, and every call is a remote invocation.
 */
package br.com.meldaria.mgecomercial.model.facades;

import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.ws.ServiceContext;

import java.rmi.RemoteException;

import javax.ejb.EJBObject;

public interface GerenciaParceiroSP
  extends EJBObject
{
  public abstract void atualizarUltNegociacao(ServiceContext ctx)
    throws MGEModelException, RemoteException;
  
  public abstract void getEstatisticas(ServiceContext ctx)
    throws MGEModelException, RemoteException;
  
  public abstract void getGruposProdutos(ServiceContext ctx)
    throws MGEModelException, RemoteException;
  
  public abstract void getMovimentos(ServiceContext ctx)
    throws MGEModelException, RemoteException;
  
  public abstract void getNegociacoesMensais(ServiceContext ctx)
    throws MGEModelException, RemoteException;
  
  public abstract void getProdutos(ServiceContext ctx)
    throws MGEModelException, RemoteException;
  
  public abstract void getProdutosNoGrupo(ServiceContext ctx)
    throws MGEModelException, RemoteException;
  
  public abstract void getVendedor(ServiceContext ctx)
    throws MGEModelException, RemoteException;
}

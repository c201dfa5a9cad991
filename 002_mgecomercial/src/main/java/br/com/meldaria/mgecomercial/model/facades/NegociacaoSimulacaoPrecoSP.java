/*
 * Remote interface with three void operations. Each takes only a ServiceContext, so computed
 * values can reach the caller only through that context. Clients get it from
 * NegociacaoSimulacaoPrecoSPHome.create().
 */
package br.com.meldaria.mgecomercial.model.facades;

import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.ws.ServiceContext;

import java.rmi.RemoteException;

import javax.ejb.EJBObject;

public interface NegociacaoSimulacaoPrecoSP extends EJBObject {
	
	public void calcularValoresOriginais(final ServiceContext sctx) throws MGEModelException, RemoteException;
	public void calcularVlrOrigMetodoSimples(final ServiceContext sctx) throws MGEModelException, RemoteException;
	public void getCustoReposicao(final ServiceContext sctx) throws MGEModelException, RemoteException;

}

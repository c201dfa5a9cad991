/*
 * Remote EJB interface with four void operations, each taking a ServiceContext that carries the
 * request and receives the response; each may fail with MGEModelException or RemoteException from
 * the remote call.
 */
package br.com.meldaria.mgecomercial.model.facades;

import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.ws.ServiceContext;

import java.rmi.RemoteException;

import javax.ejb.EJBObject;

public interface ImportacaoTabelasProdutosPrecosSP extends EJBObject {
	
	public void getDadosTabelaPreco(ServiceContext ctx) 
		throws MGEModelException, RemoteException;
	
	public void inativarProdutos(ServiceContext ctx) 
		throws MGEModelException, RemoteException;
	
	public void importarPlanilha(ServiceContext ctx) 
		throws MGEModelException, RemoteException;
	
	public void buscarTiposDescontosPlanilhaFornecedor2(ServiceContext ctx) 
			throws MGEModelException, RemoteException;

}

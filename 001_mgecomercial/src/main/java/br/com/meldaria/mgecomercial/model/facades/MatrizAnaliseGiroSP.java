/*
 * Remote EJB interface for the turnover analysis matrix operations. Each takes a ServiceContext
 * for request and response and returns nothing, and each declares RemoteException as EJBObject
 * requires.
 */
package br.com.meldaria.mgecomercial.model.facades;

import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.ws.ServiceContext;

import java.rmi.RemoteException;

import javax.ejb.EJBObject;

public interface MatrizAnaliseGiroSP extends EJBObject {
	
	public void incluirCotacao(ServiceContext ctx) throws MGEModelException, RemoteException;

	public void criaConfiguracaoMatriz(ServiceContext ctx) throws MGEModelException, RemoteException;

	public void criaConfiguracaoAgendamento(ServiceContext ctx) throws MGEModelException, RemoteException;

	public void salvarConfiguracaoAgendamento(ServiceContext ctx) throws MGEModelException, RemoteException;

	public void carregarSinteseParceiroPedido(ServiceContext ctx) throws MGEModelException, RemoteException;

	public void deletarGiro(ServiceContext ctx) throws MGEModelException, RemoteException;

	public void deletarUltCompraVenda(ServiceContext ctx) throws MGEModelException, RemoteException;

	/**
	 * processarMatriz is the only operation here declaring plain Exception, so callers must handle
	 * any checked exception, not just MGEModelException.
	 */
	public void processarMatriz(ServiceContext ctx) throws Exception, RemoteException;

	public void atualizaEstoque(ServiceContext ctx) throws MGEModelException, RemoteException;

	public void carregarResumoPedido(ServiceContext ctx) throws MGEModelException, RemoteException;

	public void removeMatriz(ServiceContext ctx) throws MGEModelException, RemoteException;

	public void carregarMetadadosGradePeriodos(ServiceContext ctx) throws MGEModelException, RemoteException;

	public void carregarGradePeriodos(ServiceContext ctx) throws MGEModelException, RemoteException;

	public void getTopsElegiveis(ServiceContext ctx) throws MGEModelException, RemoteException;

	public void consultarProdutosAlt(ServiceContext ctx) throws MGEModelException, RemoteException;

}

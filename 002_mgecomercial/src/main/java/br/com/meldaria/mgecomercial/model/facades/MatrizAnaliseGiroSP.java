/*
 * Remote interface of a session bean exposing thirteen void operations. Each takes only a
 * ServiceContext, so all input and output flow through that context or through side effects.
 * Instances come from MatrizAnaliseGiroSPHome.create(). The interface fixes no call order, so any
 * required sequence between configuring, processing and removing is enforced only by the
 * implementation.
 */
package br.com.meldaria.mgecomercial.model.facades;

import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.ws.ServiceContext;

import java.rmi.RemoteException;

import javax.ejb.EJBObject;

public interface MatrizAnaliseGiroSP extends EJBObject {
	
	public void incluirCotacao(final ServiceContext sctx) throws MGEModelException, RemoteException;
	public void criaConfiguracaoMatriz(final ServiceContext sctx) throws MGEModelException, RemoteException;
	public void criaConfiguracaoAgendamento(final ServiceContext sctx) throws MGEModelException, RemoteException;
	public void salvarConfiguracaoAgendamento(final ServiceContext sctx) throws MGEModelException, RemoteException;
	public void carregarSinteseParceiroPedido(final ServiceContext sctx) throws MGEModelException, RemoteException;
	public void deletarGiro(final ServiceContext sctx) throws MGEModelException, RemoteException;
	public void deletarUltCompraVenda(final ServiceContext sctx) throws MGEModelException, RemoteException;
	
	/**
	 * The only method here that declares plain Exception, so callers cannot count on failures
	 * arriving as MGEModelException.
	 */
	public void processarMatriz(final ServiceContext sctx) throws Exception, RemoteException;	
	public void atualizaEstoque(final ServiceContext sctx) throws MGEModelException, RemoteException;
	public void carregarResumoPedido(final ServiceContext sctx) throws MGEModelException, RemoteException;
	public void removeMatriz(final ServiceContext sctx) throws MGEModelException, RemoteException;
	
	public void carregarMetadadosGradePeriodos(final ServiceContext sctx) throws MGEModelException, RemoteException;
	public void carregarGradePeriodos(final ServiceContext sctx) throws MGEModelException, RemoteException;
	


}

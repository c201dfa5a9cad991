/*
 * Remote EJB interface with seven void operations. Each takes only a ServiceContext and declares
 * MGEModelException and RemoteException.
 */
package br.com.meldaria.mgecomercial.model.facades;

import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.ws.ServiceContext;

import java.rmi.RemoteException;

import javax.ejb.EJBObject;

/**
 * The interface defines no sequence among these calls, so a caller needing a multi-step flow must
 * order them itself and pass the needed state in each context.
 */
public interface ConfiguracaoPagamentoSP extends EJBObject {
	public void verificaTopAtualizaFinanceiro(ServiceContext ctx) throws MGEModelException, RemoteException;
	public void buscaSimulacoesFormaPagamento(ServiceContext ctx) throws MGEModelException, RemoteException;
	public void recalculaBase(ServiceContext ctx) throws MGEModelException, RemoteException;
	public void geraSimulacaoFormaPagamento(ServiceContext ctx) throws MGEModelException, RemoteException;
	public void removeSimulacao(ServiceContext ctx) throws MGEModelException, RemoteException;
	public void salvaSimulacao(ServiceContext ctx) throws MGEModelException, RemoteException;
	public void selecionaFormaPagamento(ServiceContext ctx) throws MGEModelException, RemoteException;

}

/*
 * Remote EJB interface exposing thirty-five void operations, all taking only a ServiceContext, so
 * requests and replies travel in that context. Twenty-seven declare MGEModelException and eight
 * declare plain Exception. A caller that handles one method's throws clause may therefore fail to
 * compile against another. The interface itself enforces no order among the calls, and each is a
 * separate remote invocation through the EJBObject proxy.
 */
package br.com.meldaria.mgecomercial.model.facades;

import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.ws.ServiceContext;

import java.rmi.RemoteException;

import javax.ejb.EJBObject;

/**
 * Since every method returns void, a caller sees success only as the absence of an exception, and
 * any data must be read back from the context.
 */
public interface ConferenciaSP extends EJBObject {

	public void getConfiguracaoColetorPadrao(ServiceContext ctx) throws MGEModelException, RemoteException;

	public void alterarItemConferido(ServiceContext ctx) throws MGEModelException, RemoteException;

	public void removerItemConferido(ServiceContext ctx) throws MGEModelException, RemoteException;

	public void salvarItensConferidos(ServiceContext ctx) throws MGEModelException, RemoteException;

	/**
	 * From here through listarItensPedido, the throws clause is plain Exception, so callers must
	 * catch every checked exception, not only MGEModelException.
	 */
	public void listarConferencias(ServiceContext ctx) throws Exception, RemoteException;

	public void listarItensConferidos(ServiceContext ctx) throws Exception, RemoteException;

	public void listarItensPedido(ServiceContext ctx) throws Exception, RemoteException;

	/**
	 * The throws clause narrows back to MGEModelException here and stays so until
	 * salvarIdentificadores.
	 */
	public void solicitarRecontagem(ServiceContext ctx) throws MGEModelException, RemoteException;

	public void reprocessarConferencia(ServiceContext ctx) throws MGEModelException, RemoteException;

	public void liberarParaConferencia(ServiceContext ctx) throws MGEModelException, RemoteException;

	public void salvarCabecalhoConferencia(ServiceContext ctx) throws MGEModelException, RemoteException;

	public void removerVolume(ServiceContext ctx) throws MGEModelException, RemoteException;

	public void buscarVolumes(ServiceContext ctx) throws MGEModelException, RemoteException;

	public void reaplicarCorte(ServiceContext ctx) throws MGEModelException, RemoteException;

	public void finalizarConferencia(ServiceContext ctx) throws MGEModelException, RemoteException;

	public void cortar(ServiceContext ctx) throws MGEModelException, RemoteException;

	public void possuiHistoricoCorte(ServiceContext ctx) throws MGEModelException, RemoteException;

	public void getApenasExcluidosConferencia(ServiceContext ctx) throws MGEModelException, RemoteException;

	public void getProdutosDivergentes(ServiceContext ctx) throws MGEModelException, RemoteException;

	public void removerProdutosDivergentesForaPedido(ServiceContext ctx) throws MGEModelException, RemoteException;

	public void incluirVolumesProdutosExcluidosConferencia(ServiceContext ctx) throws MGEModelException, RemoteException;

	public void getDetalhesConferencia(ServiceContext ctx) throws MGEModelException, RemoteException;

	public void getProdutosDisponiveisIncluirVolume(ServiceContext ctx) throws MGEModelException, RemoteException;

	public void incluirProdutosVolume(ServiceContext ctx) throws MGEModelException, RemoteException;

	public void incluirExcluirProdutoVolume(ServiceContext ctx) throws MGEModelException, RemoteException;

	public void salvarItemConferido(ServiceContext ctx) throws MGEModelException, RemoteException;

	public void getProduto(ServiceContext ctx) throws MGEModelException, RemoteException;

	public void excluirConferencia(ServiceContext ctx) throws MGEModelException, RemoteException;

	public void salvarVolumeSimplificado(ServiceContext ctx) throws MGEModelException, RemoteException;

	public void buscaIdentificador(ServiceContext ctx) throws MGEModelException, RemoteException;

	/**
	 * This method and the four that follow declare plain Exception again, which widens what
	 * callers must handle.
	 */
	public void salvarIdentificadores(ServiceContext ctx) throws Exception, RemoteException;

	public void imprimirEtiquetaPeso(ServiceContext ctx) throws Exception, RemoteException;

	public void incluirAlterarSeries(ServiceContext ctx) throws Exception, RemoteException;

	public void buscarNotaWmsEndereco(ServiceContext ctx) throws Exception, RemoteException;

	public void validaSeparacaoWms(ServiceContext ctx) throws Exception, RemoteException;

}

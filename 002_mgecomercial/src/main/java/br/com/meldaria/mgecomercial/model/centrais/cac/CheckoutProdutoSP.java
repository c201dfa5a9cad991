/*
 * Declares the remote business methods a client calls on the CheckoutProdutoSP session component.
 * Each method takes only a ServiceContext and returns void, so every input must come from that
 * context and nothing comes back as a return value. Business failures surface as
 * MGEModelException, and transport failures as RemoteException, which every remote EJB method must
 * declare.
 */
package br.com.meldaria.mgecomercial.model.centrais.cac;

import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.ws.ServiceContext;

import java.rmi.RemoteException;

import javax.ejb.EJBObject;

/**
 * Objeto remoto. Métodos do service provider CheckoutProdutoSP
 *  
 */
public interface CheckoutProdutoSP extends EJBObject {
	/**
	 * This and verificarCompensacaoPdv share the same signature. Only the method name a client
	 * calls decides which path runs; the same holds for incluirItem and incluirItemPdv.
	 */
	public void verificarCompensacao(ServiceContext ctx) throws MGEModelException, RemoteException;
	public void verificarCompensacaoPdv(ServiceContext ctx) throws MGEModelException, RemoteException;
	/**
	 * Named like a getter but returns void like every other method here, so the checkouts it finds
	 * cannot reach the caller as a return value.
	 */
	public void getCheckoutsEmAndamento(ServiceContext ctx) throws MGEModelException, RemoteException;
	public void reprocessarCheckout(ServiceContext ctx) throws MGEModelException, RemoteException;
	public void incluirItem(ServiceContext ctx) throws MGEModelException, RemoteException;
	public void incluirItemPdv(ServiceContext ctx) throws MGEModelException, RemoteException;
	public void alterarItem(ServiceContext ctx) throws MGEModelException, RemoteException;
	public void removerItem(ServiceContext ctx) throws MGEModelException, RemoteException;
	/**
	 * Declared separately from removerItem with the same single context parameter, so the client
	 * picks the removal path by method name alone.
	 */
	public void removerItemRecebimento(ServiceContext ctx) throws MGEModelException, RemoteException;
	public void recalcularValores(ServiceContext ctx) throws MGEModelException, RemoteException;
	public void cancelar(ServiceContext ctx) throws MGEModelException, RemoteException;
	public void cancelarNovoPdvWeb(ServiceContext ctx) throws MGEModelException, RemoteException;
	public void inicializaCamposSomenteLeitura(ServiceContext ctx) throws MGEModelException, RemoteException;
	public void adicionarRecebimento(ServiceContext ctx) throws MGEModelException, RemoteException;
	public void modificarRecebimento(ServiceContext ctx) throws MGEModelException, RemoteException;
	public void adicionarTitulo(ServiceContext ctx) throws MGEModelException, RemoteException;
	public void gerarParcelamentoPOS(ServiceContext ctx) throws MGEModelException, RemoteException;
	public void verificarSeTituloTemRegistroTEF(ServiceContext ctx) throws MGEModelException, RemoteException;
	public void processarSangriaSuprimentoCaixaCheckout(ServiceContext ctx) throws MGEModelException, RemoteException;
	public void obterInfoControleGradeProduto(ServiceContext ctx) throws MGEModelException, RemoteException;
	public void getAtributosVariacoesByIdGrade(ServiceContext ctx) throws MGEModelException, RemoteException;
	public void getDescricoesControle(ServiceContext ctx) throws MGEModelException, RemoteException;
	public void getDadosFechamentoCaixa(ServiceContext ctx) throws MGEModelException, RemoteException;
	public void fechamentoDeCaixaPdvWeb(ServiceContext ctx) throws MGEModelException, RemoteException;
	public void createCobrancaPIX(ServiceContext ctx) throws MGEModelException, RemoteException;
	public void getCobrancaPIX(ServiceContext ctx) throws MGEModelException, RemoteException;
	public void getPedidosDav(ServiceContext ctx) throws MGEModelException, RemoteException;
	public void importacaoDavPdvWeb(ServiceContext ctx) throws MGEModelException,RemoteException;
	public void impressaoComprovantePIX(ServiceContext ctx) throws MGEModelException, RemoteException;
	/**
	 * This is the only method here that declares plain Exception. Callers must catch or propagate
	 * any checked exception, not just MGEModelException.
	 */
	public void imprimeComprovanteFechamentoCaixa(ServiceContext ctx) throws Exception, RemoteException;
	public void getSeriesVendaPorEmpresa(ServiceContext ctx) throws MGEModelException, RemoteException;
	public void consultaInformacoesAdicionaisProdutosPopup(ServiceContext ctx) throws MGEModelException, RemoteException;
	public void geraSimulacaoFormaPagamento(ServiceContext ctx) throws MGEModelException, RemoteException;
	/**
	 * As with every other method, a caller holding only this interface sees nothing but the void
	 * return and the two declared exceptions.
	 */
	public void criarCabecalhoSimulacao(ServiceContext ctx)throws MGEModelException,RemoteException;		
}

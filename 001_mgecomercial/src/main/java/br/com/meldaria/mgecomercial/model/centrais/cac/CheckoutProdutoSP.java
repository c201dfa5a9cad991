/*
 * Declares the remote EJB interface for checkout operations, a separate bean contract from CACSP
 * with the same shape. Every operation takes one ServiceContext and returns void, so inputs and
 * results must pass through the context or through server-side effects. Each method declares
 * RemoteException, as the EJBObject contract requires. Only imprimeComprovanteFechamentoCaixa
 * widens its domain exception to Exception; the rest declare MGEModelException.
 */
package br.com.meldaria.mgecomercial.model.centrais.cac;

import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.ws.ServiceContext;

import java.rmi.RemoteException;

import javax.ejb.EJBObject;

/**
 * Clients get this interface from the container as the remote view of the checkout bean. Each
 * method must be matched by a public bean method with the same name and parameter types. The
 * session class adds only lifecycle methods, so those business methods have to come from
 * CheckoutProdutoSPBean or its superclasses.
 */
public interface CheckoutProdutoSP extends EJBObject
{
	public abstract void verificarCompensacao(ServiceContext ctx) throws MGEModelException, RemoteException;

	public abstract void getCheckoutsEmAndamento(ServiceContext ctx) throws MGEModelException, RemoteException;

	public abstract void verificarCompensacaoPdv(ServiceContext ctx) throws MGEModelException, RemoteException;

	public abstract void reprocessarCheckout(ServiceContext ctx) throws MGEModelException, RemoteException;

	public abstract void conectaWebConection(ServiceContext ctx) throws MGEModelException, RemoteException;

	public abstract void cancelarUltimaVendaSAT(ServiceContext ctx) throws MGEModelException, RemoteException;

	public abstract void incluirItem(ServiceContext ctx) throws MGEModelException, RemoteException;

	/**
	 * incluirItem and incluirItemPdv have identical signatures. The variant runs according to
	 * which method the client calls, not according to a flag in the signature; the same holds for
	 * the other Pdv-suffixed pairs.
	 */
	public abstract void incluirItemPdv(ServiceContext ctx) throws MGEModelException, RemoteException;

	public abstract void alterarItem(ServiceContext ctx) throws MGEModelException, RemoteException;

	public abstract void removerItem(ServiceContext ctx) throws MGEModelException, RemoteException;

	public abstract void removerItemRecebimento(ServiceContext ctx) throws MGEModelException, RemoteException;

	public abstract void removerItemRecebimentoPdv(ServiceContext ctx) throws MGEModelException, RemoteException;

	public abstract void recalcularValores(ServiceContext ctx) throws MGEModelException, RemoteException;

	public abstract void cancelar(ServiceContext ctx) throws MGEModelException, RemoteException;

	public abstract void cancelarNovoPdvWeb(ServiceContext ctx) throws MGEModelException, RemoteException;

	public abstract void inicializaCamposSomenteLeitura(ServiceContext ctx) throws MGEModelException, RemoteException;

	public abstract void adicionarRecebimento(ServiceContext ctx) throws MGEModelException, RemoteException;

	public abstract void adicionarRecebimentoPdv(ServiceContext ctx) throws MGEModelException, RemoteException;

	public abstract void modificarRecebimento(ServiceContext ctx) throws MGEModelException, RemoteException;

	public abstract void adicionarTitulo(ServiceContext ctx) throws MGEModelException, RemoteException;

	public abstract void gerarParcelamentoPOS(ServiceContext ctx) throws MGEModelException, RemoteException;

	public abstract void verificarSeTituloTemRegistroTEF(ServiceContext ctx) throws MGEModelException, RemoteException;

	public abstract void processarSangriaSuprimentoCaixaCheckout(ServiceContext ctx) throws MGEModelException, RemoteException;

	public abstract void obterInfoControleGradeProduto(ServiceContext ctx) throws MGEModelException, RemoteException;

	public abstract void getAtributosVariacoesByIdGrade(ServiceContext ctx) throws MGEModelException, RemoteException;

	public abstract void getDescricoesControle(ServiceContext ctx) throws MGEModelException, RemoteException;

	public abstract void getDadosFechamentoCaixa(ServiceContext ctx) throws MGEModelException, RemoteException;

	public abstract void fechamentoDeCaixaPdvWeb(ServiceContext ctx) throws MGEModelException, RemoteException;

	public abstract void createCobrancaPIX(ServiceContext ctx) throws MGEModelException, RemoteException;

	public abstract void getCobrancaPIX(ServiceContext ctx) throws MGEModelException, RemoteException;

	public abstract void getPedidosDav(ServiceContext ctx) throws MGEModelException, RemoteException;

	public abstract void importacaoDavPdvWeb(ServiceContext ctx) throws MGEModelException, RemoteException;

	public abstract void impressaoComprovantePIX(ServiceContext ctx) throws MGEModelException, RemoteException;

	/**
	 * This is the one checkout operation that declares Exception. A caller must catch or declare
	 * plain Exception here, even if it handles MGEModelException for every other call.
	 */
	public abstract void imprimeComprovanteFechamentoCaixa(ServiceContext ctx) throws Exception, RemoteException;

	public abstract void getSeriesVendaPorEmpresa(ServiceContext ctx) throws MGEModelException, RemoteException;

	public abstract void consultaInformacoesAdicionaisProdutosPopup(ServiceContext ctx) throws MGEModelException, RemoteException;

	public abstract void geraSimulacaoFormaPagamento(ServiceContext ctx) throws MGEModelException, RemoteException;

	public abstract void calculaTaxaJurosSobreTotal(ServiceContext ctx) throws MGEModelException, RemoteException;

	public abstract void criarCabecalhoSimulacao(ServiceContext ctx) throws MGEModelException, RemoteException;

	public abstract void estornaFinanceiro(ServiceContext ctx) throws MGEModelException, RemoteException;

	public abstract void faturar(ServiceContext ctx) throws MGEModelException, RemoteException;

	public abstract void exportarArquivo(ServiceContext ctx) throws MGEModelException, RemoteException;

	public abstract void gerarLoteCfe(ServiceContext ctx) throws MGEModelException, RemoteException;
}

/*
 * Declares the remote EJB component interface for a large set of commercial-document operations,
 * all run as calls on one session bean. Apart from processarBaixaPorTipoTituloAposConfirmacao,
 * every operation takes a single ServiceContext and returns void. So request input, and any
 * response, has to travel through that context or through effects on the server. Each method
 * declares RemoteException next to its domain exception, so a caller can tell a transport failure
 * from a business failure. The interface itself sets no order between calls; any sequencing
 * belongs to the implementation.
 */
package br.com.meldaria.mgecomercial.model.centrais.cac;

import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.ws.ServiceContext;

import java.math.BigDecimal;
import java.rmi.RemoteException;

import javax.ejb.EJBObject;

/**
 * Extending EJBObject makes this the remote view that clients receive from the container. Each
 * method here needs a public method with the same name and parameter types in the bean class
 * deployed behind it, so renaming or changing a signature on only one side breaks that binding.
 * EJBObject also contributes methods such as remove and getHandle, so holders of this interface
 * can end the bean instance directly.
 */
public interface CACSP extends EJBObject
{

	/**
	 * As with every operation here, the ServiceContext is the only argument. New inputs therefore
	 * travel inside the context instead of widening the signature. Because this is a remote
	 * interface, that argument must be serializable, or itself remote, for calls across JVMs to
	 * work.
	 */
	public abstract void aprovarNota(ServiceContext ctx) throws MGEModelException, RemoteException;

	public abstract void recalculaQtdVolume(ServiceContext ctx) throws MGEModelException, RemoteException;

	/**
	 * Despite the get prefix, this method and the other get methods below return void. Whatever
	 * they look up has to reach the caller through ctx, because the call itself yields no value.
	 */
	public abstract void getAvisoCreditoDebito(ServiceContext ctx) throws MGEModelException, RemoteException;

	public abstract void verificaCupomFiscal(ServiceContext ctx) throws MGEModelException, RemoteException;

	public abstract void getControleProduto(ServiceContext ctx) throws MGEModelException, RemoteException;

	public abstract void calculaPrazoVencimento(ServiceContext ctx) throws MGEModelException, RemoteException;

	public abstract void buscarVendedor(ServiceContext ctx) throws MGEModelException, RemoteException;

	public abstract void incluirSerie(ServiceContext ctx) throws MGEModelException, RemoteException;

	public abstract void excluirSerie(ServiceContext ctx) throws MGEModelException, RemoteException;

	public abstract void gerarSequenciaSeries(ServiceContext ctx) throws MGEModelException, RemoteException;

	public abstract void buscarSmartCard(ServiceContext ctx) throws MGEModelException, RemoteException;

	public abstract void podeEditarSerie(ServiceContext ctx) throws MGEModelException, RemoteException;

	public abstract void atenderPorDataValidadeLote(ServiceContext ctx) throws MGEModelException, RemoteException;

	public abstract void desmembrarItem(ServiceContext ctx) throws MGEModelException, RemoteException;

	public abstract void podeEditarProvisaoEntrega(ServiceContext ctx) throws MGEModelException, RemoteException;

	public abstract void salvarProvisaoEntrega(ServiceContext ctx) throws MGEModelException, RemoteException;

	public abstract void salvarInformacoesLote(ServiceContext ctx) throws MGEModelException, RemoteException;

	public abstract void carregarInformacoesLote(ServiceContext ctx) throws MGEModelException, RemoteException;

	public abstract void juntarPedidosVendaTroca(ServiceContext ctx) throws MGEModelException, RemoteException;

	public abstract void montarEstruturaCampos(ServiceContext ctx) throws MGEModelException, RemoteException;

	public abstract void salvarInformacoesImobilizado(ServiceContext ctx) throws MGEModelException, RemoteException;

	public abstract void carregaDescontoProgressivo(ServiceContext ctx) throws MGEModelException, RemoteException;

	public abstract void calculaValoresCabecalhoNota(ServiceContext ctx) throws MGEModelException, RemoteException;

	public abstract void calculaValoresItemNota(ServiceContext ctx) throws MGEModelException, RemoteException;

	public abstract void getTotaisItensNota(ServiceContext ctx) throws MGEModelException, RemoteException;

	public abstract void cancelarNota(ServiceContext ctx) throws MGEModelException, RemoteException;

	public abstract void confirmarNota(ServiceContext ctx) throws MGEModelException, RemoteException;

	public abstract void transmiteDocumento(ServiceContext ctx) throws MGEModelException, RemoteException;

	public abstract void faturaNaConfirmacao(ServiceContext ctx) throws MGEModelException, RemoteException;

	public abstract void gerarSolicitacaoCompra(ServiceContext ctx) throws MGEModelException, RemoteException;

	public abstract void gerarSolicitacaoCompraEmLote(ServiceContext ctx) throws MGEModelException, RemoteException;

	public abstract void marcarPedidosComoNaoPendentes(ServiceContext ctx) throws MGEModelException, RemoteException;

	public abstract void desvincularImpressorasSubstitutas(ServiceContext ctx) throws MGEModelException, RemoteException;

	public abstract void distribuiDescontoMaximo(ServiceContext ctx) throws MGEModelException, RemoteException;

	public abstract void distribuiJuroDescontoEntreOsProdutos(ServiceContext ctx) throws MGEModelException, RemoteException;

	public abstract void duplicarNota(ServiceContext ctx) throws MGEModelException, RemoteException;

	public abstract void enviarEmails(ServiceContext ctx) throws MGEModelException, RemoteException;

	public abstract void montarListaParaEnvioEmails(ServiceContext ctx) throws MGEModelException, RemoteException;

	public abstract void excluirFinanceiro(ServiceContext ctx) throws MGEModelException, RemoteException;

	public abstract void excluirItemNota(ServiceContext ctx) throws MGEModelException, RemoteException;

	public abstract void excluirNotas(ServiceContext ctx) throws MGEModelException, RemoteException;

	public abstract void getCamposFinanceiroSomenteLeitura(ServiceContext ctx) throws MGEModelException, RemoteException;

	public abstract void getInfoCamposItemNota(ServiceContext ctx) throws MGEModelException, RemoteException;

	public abstract void getInfoFinanceiroFrete(ServiceContext ctx) throws MGEModelException, RemoteException;

	public abstract void incluirAlterarCabecalhoNota(ServiceContext ctx) throws MGEModelException, RemoteException;

	public abstract void confirmarRecebimento(ServiceContext ctx) throws MGEModelException, RemoteException;

	public abstract void incluirAlterarFinanceiro(ServiceContext ctx) throws MGEModelException, RemoteException;

	public abstract void incluirAlterarItemNota(ServiceContext ctx) throws MGEModelException, RemoteException;

	public abstract void concluirCheckout(ServiceContext ctx) throws MGEModelException, RemoteException;

	public abstract void finalizarPdv(ServiceContext ctx) throws MGEModelException, RemoteException;

	public abstract void criaPreviaFinanceirosTPV(ServiceContext ctx) throws MGEModelException, RemoteException;

	public abstract void criaCompensacaoCreditoPdvWeb(ServiceContext ctx) throws MGEModelException, RemoteException;

	public abstract void incluirNota(ServiceContext ctx) throws MGEModelException, RemoteException;

	public abstract void incluirConfirmarNota(ServiceContext ctx) throws MGEModelException, RemoteException;

	public abstract void inicializaProdutoItemNota(ServiceContext ctx) throws MGEModelException, RemoteException;

	public abstract void itemEhExtensaoGarantia(ServiceContext ctx) throws MGEModelException, RemoteException;

	public abstract void recalcularCustosPrecos(ServiceContext ctx) throws MGEModelException, RemoteException;

	public abstract void refazerFinanceiro(ServiceContext ctx) throws MGEModelException, RemoteException;

	public abstract void restringirParceiros(ServiceContext ctx) throws MGEModelException, RemoteException;

	public abstract void salvarAdicionaisEObservacao(ServiceContext ctx) throws MGEModelException, RemoteException;

	public abstract void salvarFreteExtraNota(ServiceContext ctx) throws MGEModelException, RemoteException;

	public abstract void simularFreteNota(ServiceContext ctx) throws MGEModelException, RemoteException;

	public abstract void sugerirConfiguracoesEmpresa(ServiceContext ctx) throws MGEModelException, RemoteException;

	public abstract void sugerirConfiguracoesParceiro(ServiceContext ctx) throws MGEModelException, RemoteException;

	public abstract void verificarPedidosPendentesParceiro(ServiceContext ctx) throws MGEModelException, RemoteException;

	public abstract void sugerirEmpresaUsandoPreferenciaParceiro(ServiceContext ctx) throws MGEModelException, RemoteException;

	public abstract void sugerirParceiroDoVeiculo(ServiceContext ctx) throws MGEModelException, RemoteException;

	public abstract void telasParcelasFinanceiro(ServiceContext ctx) throws MGEModelException, RemoteException;

	public abstract void calcularFreteNota(ServiceContext ctx) throws MGEModelException, RemoteException;

	public abstract void recalcularTotalNota(ServiceContext ctx) throws MGEModelException, RemoteException;

	public abstract void atualizarEstoqueItens(ServiceContext ctx) throws MGEModelException, RemoteException;

	public abstract void calcularICMSOutrosImpostosNota(ServiceContext ctx) throws MGEModelException, RemoteException;

	public abstract void buscaProdutoPorReferencia(ServiceContext ctx) throws MGEModelException, RemoteException;

	public abstract void buscaProdutoPorRefFornecedor(ServiceContext ctx) throws MGEModelException, RemoteException;

	public abstract void ligarPedidoNota(ServiceContext ctx) throws MGEModelException, RemoteException;

	public abstract void getPedidosLigados(ServiceContext ctx) throws MGEModelException, RemoteException;

	public abstract void desligarNota(ServiceContext ctx) throws MGEModelException, RemoteException;

	public abstract void alterarQtdMateriasPrimas(ServiceContext ctx) throws MGEModelException, RemoteException;

	public abstract void usuarioAcessaFormulaRel(ServiceContext ctx) throws MGEModelException, RemoteException;

	public abstract void montaGradeMpPopUpVariacao(ServiceContext ctx) throws MGEModelException, RemoteException;

	public abstract void gerarNotaRemessa(ServiceContext ctx) throws MGEModelException, RemoteException;

	public abstract void importarXmlNotaCompra(ServiceContext ctx) throws MGEModelException, RemoteException;

	public abstract void salvarRelacionamentoProdutoParceiro(ServiceContext ctx) throws MGEModelException, RemoteException;

	/**
	 * This is one of four operations, with gerarEDI, getPrecificacaoPelaTop and
	 * podeParcelarVariosTipTit, that declare plain Exception instead of MGEModelException. Callers
	 * must catch or declare Exception here; a try block that handles only MGEModelException around
	 * these calls will not compile.
	 */
	public abstract void findProdutoContEstGrade(ServiceContext ctx) throws Exception, RemoteException;

	public abstract void reajustaRateio(ServiceContext ctx) throws MGEModelException, RemoteException;

	public abstract void getDataPrimeiroVencto(ServiceContext ctx) throws MGEModelException, RemoteException;

	public abstract void validarNotaAcompanhamentoParaCupomFiscal(ServiceContext ctx) throws MGEModelException, RemoteException;

	public abstract void geraAcompanhamentoParaCupomFiscal(ServiceContext ctx) throws MGEModelException, RemoteException;

	public abstract void getInfoFreteMultiplasNotas(ServiceContext ctx) throws MGEModelException, RemoteException;

	public abstract void incluirAlterarConhecimentoFrete(ServiceContext ctx) throws MGEModelException, RemoteException;

	public abstract void incluirAlterarDesenhoChapas(ServiceContext ctx) throws MGEModelException, RemoteException;

	public abstract void copiarImpostosNFOrigem(ServiceContext ctx) throws MGEModelException, RemoteException;

	public abstract void getProdutoPorCodigoBarras(ServiceContext ctx) throws MGEModelException, RemoteException;

	public abstract void salvarProdutoPorCodigoBarras(ServiceContext ctx) throws MGEModelException, RemoteException;

	/**
	 * Declaring Exception lets the contract surface any checked exception here, not only
	 * MGEModelException.
	 */
	public abstract void gerarEDI(ServiceContext ctx) throws Exception, RemoteException;

	public abstract void getPrecificacaoPelaTop(ServiceContext ctx) throws Exception, RemoteException;

	public abstract void podeParcelarVariosTipTit(ServiceContext ctx) throws Exception, RemoteException;

	public abstract void getResumoImpostosNota(ServiceContext ctx) throws MGEModelException, RemoteException;

	public abstract void importarNumeroSerieNotaEntrada(ServiceContext ctx) throws MGEModelException, RemoteException;

	public abstract void substituirKit(ServiceContext ctx) throws MGEModelException, RemoteException;

	public abstract void baixarParcelasSilenciosamente(ServiceContext ctx) throws MGEModelException, RemoteException;

	public abstract void obterRatSemRav(ServiceContext ctx) throws MGEModelException, RemoteException;

	public abstract void rastrearObjetoECT(ServiceContext ctx) throws MGEModelException, RemoteException;

	public abstract void calcularDescQtdeGrupoProd(ServiceContext ctx) throws MGEModelException, RemoteException;

	public abstract void estornarFinanceiroFaturamentoMisto(ServiceContext ctx) throws MGEModelException, RemoteException;

	public abstract void agruparFinanceiroFaturamentoMisto(ServiceContext ctx) throws MGEModelException, RemoteException;

	public abstract void getGradeProduto(ServiceContext ctx) throws MGEModelException, RemoteException;

	public abstract void getIsCte(ServiceContext ctx) throws MGEModelException, RemoteException;

	public abstract void getTipoMovimento(ServiceContext ctx) throws MGEModelException, RemoteException;

	public abstract void concluirVendaRapida(ServiceContext ctx) throws MGEModelException, RemoteException;

	public abstract void validaNotaImportadaXMLS(ServiceContext ctx) throws MGEModelException, RemoteException;

	public abstract void validaItensRastreadosPorSerie(ServiceContext ctx) throws MGEModelException, RemoteException;

	/**
	 * This is the only operation not driven by a ServiceContext; it takes a BigDecimal nuNota
	 * directly. It can be called where no request context exists, and it has no channel to hand
	 * back a response except exceptions and side effects.
	 */
	public abstract void processarBaixaPorTipoTituloAposConfirmacao(BigDecimal nuNota) throws MGEModelException, RemoteException;

	public abstract void validarEnvioNotaParaRecebimento(ServiceContext ctx) throws MGEModelException, RemoteException;

	public abstract void recalcularPisCofins(ServiceContext ctx) throws MGEModelException, RemoteException;
}

/*
 * Declares the remote EJB interface through which clients call a fixed set of operations on a
 * server-side component. Every operation takes a single ServiceContext and returns void, so
 * request data goes in and any reply comes back only through that context object or through
 * effects on the server. Because the interface extends EJBObject, each method is a remote call and
 * must declare RemoteException, which the container uses for communication and system failures.
 * Most operations report business failures through the checked MGEModelException, while a few
 * declare plain Exception. The interface itself imposes no order of calls.
 */
package br.com.meldaria.mgecomercial.model.centrais.cac;

import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.ws.ServiceContext;

import java.rmi.RemoteException;

import javax.ejb.EJBObject;

/**
 * Clients never instantiate this type; they get a stub from the container, and EJBObject adds the
 * inherited handle, identity and removal methods on top of the operations declared here.
 */
public interface CACSP extends EJBObject {

	/**
	 * Like every method below, the return type is void, so the caller must read any outcome from
	 * ctx after the call returns.
	 */
	public void aprovarNota(ServiceContext ctx) throws MGEModelException, RemoteException;

	public void recalculaQtdVolume(ServiceContext ctx) throws MGEModelException, RemoteException;
		
	/**
	 * A getter in name only: with a void return, whatever it fetches can only be handed back
	 * through ctx.
	 */
	public void getAvisoCreditoDebito(ServiceContext ctx) throws MGEModelException, RemoteException;
	
	public void verificaCupomFiscal(ServiceContext ctx) throws MGEModelException, RemoteException;
	
	public void getControleProduto(ServiceContext ctx) throws MGEModelException, RemoteException;
	
	public void calculaPrazoVencimento(ServiceContext ctx) throws MGEModelException, RemoteException;

	public void buscarVendedor(ServiceContext ctx) throws MGEModelException, RemoteException;

	public void incluirSerie(ServiceContext ctx) throws MGEModelException, RemoteException;

	public void excluirSerie(ServiceContext ctx) throws MGEModelException, RemoteException;

	public void gerarSequenciaSeries(ServiceContext ctx) throws MGEModelException, RemoteException;

	public void buscarSmartCard(ServiceContext ctx) throws MGEModelException, RemoteException;

	public void podeEditarSerie(ServiceContext ctx) throws MGEModelException, RemoteException;

	public void atenderPorDataValidadeLote(ServiceContext ctx) throws MGEModelException, RemoteException;

	public void desmembrarItem(ServiceContext ctx) throws MGEModelException, RemoteException;
	
	public void podeEditarProvisaoEntrega(ServiceContext ctx) throws MGEModelException, RemoteException;
	
	public void salvarProvisaoEntrega(ServiceContext ctx) throws MGEModelException, RemoteException;

	public void salvarInformacoesLote(ServiceContext ctx) throws MGEModelException, RemoteException;

	public void carregarInformacoesLote(ServiceContext ctx) throws MGEModelException, RemoteException;
	
	public void juntarPedidosVendaTroca(ServiceContext ctx) throws MGEModelException, RemoteException;

	public void montarEstruturaCampos(ServiceContext ctx) throws MGEModelException, RemoteException;

	public void salvarInformacoesImobilizado(ServiceContext ctx) throws MGEModelException, RemoteException;

	public void carregaDescontoProgressivo(ServiceContext ctx) throws MGEModelException, RemoteException;

	public void calculaValoresCabecalhoNota(ServiceContext ctx) throws MGEModelException, RemoteException;
	
	public void calculaValoresItemNota(ServiceContext ctx) throws MGEModelException, RemoteException;

	/**
	 * Another void getter; its totals, if any, are returned through the context rather than as a
	 * value.
	 */
	public void getTotaisItensNota(ServiceContext ctx) throws MGEModelException, RemoteException;

	public void cancelarNota(ServiceContext ctx) throws MGEModelException, RemoteException;
	
	public void confirmarNota(ServiceContext ctx) throws MGEModelException, RemoteException;

	public void transmiteDocumento(ServiceContext ctx) throws MGEModelException, RemoteException;

	public void faturaNaConfirmacao(ServiceContext ctx) throws MGEModelException, RemoteException;

	public void gerarSolicitacaoCompra(ServiceContext ctx) throws MGEModelException, RemoteException;
	
	public void gerarSolicitacaoCompraEmLote(ServiceContext ctx) throws MGEModelException, RemoteException;
	
	public void marcarPedidosComoNaoPendentes(ServiceContext ctx) throws MGEModelException, RemoteException;

	public void desvincularImpressorasSubstitutas(ServiceContext ctx) throws MGEModelException, RemoteException;
	
	public void distribuiDescontoMaximo(ServiceContext ctx) throws MGEModelException, RemoteException;
	
	public void distribuiJuroDescontoEntreOsProdutos(ServiceContext ctx) throws MGEModelException, RemoteException;
	
	public void duplicarNota(ServiceContext ctx) throws MGEModelException, RemoteException;
	
	public void enviarEmails(ServiceContext ctx) throws MGEModelException, RemoteException;

	public void montarListaParaEnvioEmails(ServiceContext ctx) throws MGEModelException, RemoteException;
	
	public void excluirFinanceiro(ServiceContext ctx) throws MGEModelException, RemoteException;
	
	public void excluirItemNota(ServiceContext ctx) throws MGEModelException, RemoteException;
	
	public void excluirNotas(ServiceContext ctx) throws MGEModelException, RemoteException;

	/**
	 * With no return value, the result of this query is available to the caller only by way of
	 * ctx.
	 */
	public void getCamposFinanceiroSomenteLeitura(ServiceContext ctx) throws MGEModelException, RemoteException;

	public void getInfoCamposItemNota(ServiceContext ctx) throws MGEModelException, RemoteException;

	public void getInfoFinanceiroFrete(ServiceContext ctx) throws MGEModelException, RemoteException;

	public void incluirAlterarCabecalhoNota(ServiceContext ctx) throws MGEModelException, RemoteException;

	public void incluirAlterarFinanceiro(ServiceContext ctx) throws MGEModelException, RemoteException;

	public void incluirAlterarItemNota(ServiceContext ctx) throws MGEModelException, RemoteException;

	public void concluirCheckout(ServiceContext ctx) throws MGEModelException, RemoteException;

	public void finalizarPdv(ServiceContext ctx) throws MGEModelException, RemoteException;
	
	public void criaPreviaFinanceirosTPV(ServiceContext ctx) throws MGEModelException, RemoteException;

	public void criaCompensacaoCreditoPdvWeb(ServiceContext ctx) throws MGEModelException, RemoteException;
	
	public void incluirNota(ServiceContext ctx) throws MGEModelException, RemoteException;
	
	public void incluirConfirmarNota(ServiceContext ctx) throws MGEModelException, RemoteException;
	
	public void inicializaProdutoItemNota(ServiceContext ctx) throws MGEModelException, RemoteException;
	
	public void itemEhExtensaoGarantia(ServiceContext ctx) throws MGEModelException, RemoteException;
	
	public void recalcularCustosPrecos(ServiceContext ctx) throws MGEModelException, RemoteException;

	public void refazerFinanceiro(ServiceContext ctx) throws MGEModelException, RemoteException;
	
	public void restringirParceiros(ServiceContext ctx) throws MGEModelException, RemoteException;

	public void salvarAdicionaisEObservacao(ServiceContext ctx) throws MGEModelException, RemoteException;
	
	public void salvarFreteExtraNota(ServiceContext ctx) throws MGEModelException, RemoteException;
	
	public void simularFreteNota(ServiceContext ctx) throws MGEModelException, RemoteException;

	public void sugerirConfiguracoesEmpresa(ServiceContext ctx) throws MGEModelException, RemoteException;
	
	public void sugerirConfiguracoesParceiro(ServiceContext ctx) throws MGEModelException, RemoteException;
	
	public void verificarPedidosPendentesParceiro(ServiceContext ctx) throws MGEModelException, RemoteException;
	
	public void sugerirEmpresaUsandoPreferenciaParceiro(ServiceContext ctx) throws MGEModelException, RemoteException;
	
	public void sugerirParceiroDoVeiculo(ServiceContext ctx) throws MGEModelException, RemoteException;

	public void telasParcelasFinanceiro(ServiceContext ctx) throws MGEModelException, RemoteException;
	
	public void calcularFreteNota(ServiceContext ctx) throws MGEModelException, RemoteException;
		
	public void recalcularTotalNota(ServiceContext ctx) throws MGEModelException, RemoteException;

	public void atualizarEstoqueItens(ServiceContext ctx) throws MGEModelException, RemoteException;
	
	public void calcularICMSOutrosImpostosNota(ServiceContext ctx) throws MGEModelException, RemoteException;

	public void buscaProdutoPorReferencia(ServiceContext ctx) throws MGEModelException, RemoteException;

	public void buscaProdutoPorRefFornecedor(ServiceContext ctx) throws MGEModelException, RemoteException;
	
	public void ligarPedidoNota(ServiceContext ctx) throws MGEModelException, RemoteException;
	
	public void getPedidosLigados(ServiceContext ctx) throws MGEModelException, RemoteException;
	
	public void desligarNota(ServiceContext ctx) throws MGEModelException, RemoteException;

	public void alterarQtdMateriasPrimas(ServiceContext ctx) throws MGEModelException, RemoteException;

	public void usuarioAcessaFormulaRel(ServiceContext ctx) throws MGEModelException, RemoteException;
	
	public void montaGradeMpPopUpVariacao(ServiceContext ctx) throws MGEModelException, RemoteException;
	
	public void gerarNotaRemessa(ServiceContext ctx) throws MGEModelException, RemoteException;

	public void importarXmlNotaCompra(ServiceContext ctx) throws MGEModelException, RemoteException;

	public void salvarRelacionamentoProdutoParceiro(ServiceContext ctx) throws MGEModelException, RemoteException;

	/**
	 * Declares plain Exception instead of MGEModelException, so callers must catch the broader
	 * type; under EJB rules a checked exception other than RemoteException reaches the client as
	 * an application exception.
	 */
	public void findProdutoContEstGrade(ServiceContext ctx) throws Exception, RemoteException;
	
	public void reajustaRateio(ServiceContext ctx) throws MGEModelException, RemoteException;
	
	public void getDataPrimeiroVencto(ServiceContext ctx) throws MGEModelException, RemoteException;

	public void validarNotaAcompanhamentoParaCupomFiscal(ServiceContext ctx) throws MGEModelException, RemoteException;

	public void geraAcompanhamentoParaCupomFiscal(ServiceContext ctx) throws MGEModelException, RemoteException;
	
	public void getInfoFreteMultiplasNotas(ServiceContext ctx) throws MGEModelException, RemoteException;

	public void incluirAlterarConhecimentoFrete(ServiceContext ctx) throws MGEModelException, RemoteException;

	public void incluirAlterarDesenhoChapas(ServiceContext ctx) throws MGEModelException, RemoteException;

     public void copiarImpostosNFOrigem(ServiceContext ctx) throws MGEModelException, RemoteException;

    public void getProdutoPorCodigoBarras(ServiceContext ctx) throws MGEModelException, RemoteException;

    public void salvarProdutoPorCodigoBarras(ServiceContext ctx) throws MGEModelException, RemoteException;

    /**
     * Also declares plain Exception, so a caller handling only MGEModelException will not compile
     * against this method.
     */
    public void gerarEDI(ServiceContext ctx) throws Exception, RemoteException;
    
	/**
	 * Declares plain Exception like the two methods around it; callers need a handler for that
	 * type as well as for RemoteException.
	 */
	public void getPrecificacaoPelaTop(ServiceContext ctx) throws Exception, RemoteException;
	
	/**
	 * Declares plain Exception; any yes-or-no answer the name suggests cannot be a return value
	 * here, so it has to come back in ctx.
	 */
	public void podeParcelarVariosTipTit(ServiceContext ctx) throws Exception, RemoteException;
	
	public void getResumoImpostosNota(ServiceContext ctx) throws MGEModelException, RemoteException;
	
	public void importarNumeroSerieNotaEntrada(ServiceContext ctx) throws MGEModelException, RemoteException;

	public void substituirKit(ServiceContext ctx) throws MGEModelException, RemoteException;
	
	public void baixarParcelasSilenciosamente(ServiceContext ctx) throws MGEModelException, RemoteException;
	
	/**
	 * The extra semicolon is an empty declaration that Java permits inside an interface body; it
	 * adds no member and changes nothing for callers.
	 */
	public void obterRatSemRav(ServiceContext ctx) throws MGEModelException, RemoteException;;

	/**
	 * Same trailing empty declaration as above, with no effect on the method.
	 */
	public void rastrearObjetoECT(ServiceContext ctx) throws MGEModelException, RemoteException;;

	/**
	 * Same trailing empty declaration as above, with no effect on the method.
	 */
	public void calcularDescQtdeGrupoProd(ServiceContext ctx) throws MGEModelException, RemoteException;;

	public void estornarFinanceiroFaturamentoMisto(ServiceContext ctx) throws MGEModelException, RemoteException;

	public void agruparFinanceiroFaturamentoMisto(ServiceContext ctx) throws MGEModelException, RemoteException;
	
	/**
	 * Void like the rest, so whatever it gets is placed in ctx for the caller to read.
	 */
	public void getGradeProduto(ServiceContext ctx) throws MGEModelException, RemoteException;

	public void getTipoMovimento(ServiceContext ctx) throws MGEModelException, RemoteException;

	/**
	 * A validation exposed only as a void call: a failure can be signalled by throwing
	 * MGEModelException, and any other verdict must travel through ctx.
	 */
	public void validaNotaImportadaXMLS(ServiceContext ctx) throws MGEModelException, RemoteException;
	
	/**
	 * Same contract as the other validations: void, a failure reported by MGEModelException or
	 * through ctx, and RemoteException for transport problems.
	 */
	public void validaItensRastreadosPorSerie(ServiceContext ctx) throws MGEModelException, RemoteException;
	
}

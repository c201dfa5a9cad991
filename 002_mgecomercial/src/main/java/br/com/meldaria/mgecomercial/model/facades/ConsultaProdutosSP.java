/*
 * Remote EJB business interface of the product-query service, obtained through
 * ConsultaProdutosSPHome.create(). All but two of its methods follow one convention: they take a
 * ServiceContext, return void and declare MGEModelException plus the RemoteException that every
 * EJB remote method must declare. The two exceptions are getDtAlteracaoProduto and
 * getImagemProduto, which take a BigDecimal and return a value directly, so a caller can use them
 * without building a service context.
 */
package br.com.meldaria.mgecomercial.model.facades;

import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.ws.ServiceContext;

import java.math.BigDecimal;
import java.rmi.RemoteException;
import java.sql.Timestamp;

import javax.ejb.EJBObject;

public interface ConsultaProdutosSP extends EJBObject {
  /**
   * Like the other ServiceContext methods, it returns nothing, so both its request parameters and
   * its response have to be carried by the context object. Changing what it reads from or writes
   * to that object changes the client contract without changing this signature.
   */
  void consultaProdutos(ServiceContext paramServiceContext) throws MGEModelException, RemoteException;
  
  void buscarProgramacaoProgramada(ServiceContext paramServiceContext) throws MGEModelException, RemoteException;
  
  void carregarProducaoProgramada(ServiceContext paramServiceContext) throws MGEModelException, RemoteException;
  
  void consultarCustoProduto(ServiceContext paramServiceContext) throws MGEModelException, RemoteException;
  
  void consultaUltimoPrecoProduto(ServiceContext paramServiceContext) throws MGEModelException, RemoteException;
  
  void consultaProdutosHistoricoParceiro(ServiceContext paramServiceContext) throws MGEModelException, RemoteException;
  
  void contextualizarTabelaPreco(ServiceContext paramServiceContext) throws MGEModelException, RemoteException;
  
  void getCamposProduto(ServiceContext paramServiceContext) throws MGEModelException, RemoteException;
  
  void getCaracteristicasProduto(ServiceContext paramServiceContext) throws MGEModelException, RemoteException;
  
  /**
   * These configuration getters have save counterparts with matching names further down
   * (salvarConfigBuscaAvancada, salvarConfigConsultaProdutos, salvarConfigPainelResultado).
   * getConfigBasicaConsultaProdutos and getConfigPainelResultadoProcessada have no such
   * counterpart.
   */
  void getConfigBasicaConsultaProdutos(ServiceContext paramServiceContext) throws MGEModelException, RemoteException;
  
  void getConfigBuscaAvancada(ServiceContext paramServiceContext) throws MGEModelException, RemoteException;
  
  void getConfigConsultaProdutos(ServiceContext paramServiceContext) throws MGEModelException, RemoteException;
  
  void getConfigPainelResultado(ServiceContext paramServiceContext) throws MGEModelException, RemoteException;
  
  void getConfigPainelResultadoProcessada(ServiceContext paramServiceContext) throws MGEModelException, RemoteException;
  
  void getConsignacoesProduto(ServiceContext paramServiceContext) throws MGEModelException, RemoteException;
  
  void getCotacoesProduto(ServiceContext paramServiceContext) throws MGEModelException, RemoteException;
  
  void getCamposAdicionaisEstoques(ServiceContext paramServiceContext) throws MGEModelException, RemoteException;
  
  void getDetalhesEstoques(ServiceContext paramServiceContext) throws MGEModelException, RemoteException;
  
  void getValorLiquidoSerie(ServiceContext paramServiceContext) throws MGEModelException, RemoteException;
  
  void getVolumesDetalhesPreco(ServiceContext paramServiceContext) throws MGEModelException, RemoteException;
  
  void getDetalhesPrecos(ServiceContext paramServiceContext) throws MGEModelException, RemoteException;
  
  void getDescontoPorQuantidade(ServiceContext paramServiceContext) throws MGEModelException, RemoteException;
  
  void getLocaisPreco(ServiceContext paramServiceContext) throws MGEModelException, RemoteException;
  
  /**
   * One of only two methods that bypass the ServiceContext: it takes the BigDecimal argument
   * directly and hands the Timestamp back to the caller as a typed value, and the signature does
   * not rule out a null return.
   */
  Timestamp getDtAlteracaoProduto(BigDecimal paramBigDecimal) throws MGEModelException, RemoteException;
  
  void getEntradasPendentes(ServiceContext paramServiceContext) throws MGEModelException, RemoteException;
  
  void getSerieInfo(ServiceContext paramServiceContext) throws MGEModelException, RemoteException;
  
  /**
   * Returns the raw bytes to the caller instead of writing them into a ServiceContext, so the
   * whole array comes back in a single remote response.
   */
  byte[] getImagemProduto(BigDecimal paramBigDecimal) throws MGEModelException, RemoteException;
  
  void getOrdenacaoProdutos(ServiceContext paramServiceContext) throws MGEModelException, RemoteException;
  
  void getParams(ServiceContext paramServiceContext) throws MGEModelException, RemoteException;
  
  void getProduto(ServiceContext paramServiceContext) throws MGEModelException, RemoteException;
  
  void getProdutosAlternativos(ServiceContext paramServiceContext) throws MGEModelException, RemoteException;
  
  void getProdutosSugeridos(ServiceContext paramServiceContext) throws MGEModelException, RemoteException;
  
  void getEstoqueProdutosAlternativos(ServiceContext paramServiceContext) throws MGEModelException, RemoteException;
  
  void getComponenteProdutosAlternativos(ServiceContext paramServiceContext) throws MGEModelException, RemoteException;
  
  void getRegiaoDaCidade(ServiceContext paramServiceContext) throws MGEModelException, RemoteException;
  
  void getReservasProduto(ServiceContext paramServiceContext) throws MGEModelException, RemoteException;
  
  void ordenarProdutos(ServiceContext paramServiceContext) throws MGEModelException, RemoteException;
  
  /**
   * Save counterparts of the configuration getters above; since they keep the void ServiceContext
   * signature, the data to be stored has to arrive inside the context.
   */
  void salvarConfigBuscaAvancada(ServiceContext paramServiceContext) throws MGEModelException, RemoteException;
  
  void salvarConfigConsultaProdutos(ServiceContext paramServiceContext) throws MGEModelException, RemoteException;
  
  void salvarConfigPainelResultado(ServiceContext paramServiceContext) throws MGEModelException, RemoteException;
  
  void salvarEstadoComponente(ServiceContext paramServiceContext) throws MGEModelException, RemoteException;
  
  void getExtensoesGarantiaPorProduto(ServiceContext paramServiceContext) throws MGEModelException, RemoteException;
  
  /**
   * Cart operations appear in two groups, this one and the add methods near the end of the
   * interface, all with the same ServiceContext signature.
   */
  void incluirAlterarCarrinho(ServiceContext paramServiceContext) throws MGEModelException, RemoteException;
  
  void getCarrinhoIniciado(ServiceContext paramServiceContext) throws MGEModelException, RemoteException;
  
  void removerItemCarrinho(ServiceContext paramServiceContext) throws MGEModelException, RemoteException;
  
  void getMetadadosPainelPersonalizado(ServiceContext paramServiceContext) throws MGEModelException, RemoteException;
  
  void getDadosPainelPersonalizado(ServiceContext paramServiceContext) throws MGEModelException, RemoteException;
  
  void getImagensProduto(ServiceContext paramServiceContext) throws MGEModelException, RemoteException;
  
  void getRetornaGradeProduto(ServiceContext paramServiceContext) throws MGEModelException, RemoteException;
  
  void getLayoutPaineis(ServiceContext paramServiceContext) throws MGEModelException, RemoteException;
  
  void gerarNuNotaFake(ServiceContext paramServiceContext) throws MGEModelException, RemoteException;
  
  void addVariosProdutosNoCarrinho(ServiceContext paramServiceContext) throws MGEModelException, RemoteException;
  
  void onEditEndCarrinho(ServiceContext paramServiceContext) throws MGEModelException, RemoteException;
  
  void addProdutosNoCarrinho(ServiceContext paramServiceContext) throws MGEModelException, RemoteException;
  
  /**
   * Declared separately from addProdutosNoCarrinho, so a client can call it on its own before the
   * add; nothing in this interface enforces that order.
   */
  void validateBeforeAddProdutosNoCarrinho(ServiceContext paramServiceContext) throws MGEModelException, RemoteException;
  
  /**
   * The four addProdutoHandler methods differ only by their name suffix (Estoque, ProdAlt,
   * VendaCasada, Preco) and share one signature, so the method chosen is the only thing the
   * contract itself distinguishes.
   */
  void addProdutoHandlerEstoque(ServiceContext paramServiceContext) throws MGEModelException, RemoteException;
  
  void addProdutoHandlerProdAlt(ServiceContext paramServiceContext) throws MGEModelException, RemoteException;
  
  void addProdutoHandlerVendaCasada(ServiceContext paramServiceContext) throws MGEModelException, RemoteException;
  
  void addProdutoHandlerPreco(ServiceContext paramServiceContext) throws MGEModelException, RemoteException;
}

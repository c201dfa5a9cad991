/*
 * Remote EJB interface with 34 void operations, each taking a ServiceContext as its only argument.
 * A client obtains the object from SelecaoDocumentoSPHome.create() and then calls operations on it
 * one by one. Thirty of them declare MGEModelException with RemoteException, while
 * exibirMsgBloqueio, verificaNotasComTolerancia, getBuscarTipoApuracaoArm and salvarTopsFiltradas
 * declare plain Exception, so callers of those four must handle any checked exception.
 */
package br.com.meldaria.mgecomercial.model.facades;

import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.ws.ServiceContext;

import java.rmi.RemoteException;

import javax.ejb.EJBObject;

public interface SelecaoDocumentoSP extends EJBObject
{
  /**
   * Like every operation here it returns void, so no result comes back as a return value, and
   * RemoteException signals that the remote call itself failed.
   */
  public abstract void buscarInformacoesFaturamento(ServiceContext serviceContext)
    throws MGEModelException, RemoteException;

  public abstract void buscarInformacoesDataPrimeiroVencimento(ServiceContext serviceContext)
    throws MGEModelException, RemoteException;

  public abstract void enviarEmailXMLNota(ServiceContext serviceContext)
    throws MGEModelException, RemoteException;

  public abstract void enviarEmailXMLNotaCanceladas(ServiceContext serviceContext)
    throws MGEModelException, RemoteException;

  public abstract void enviarEmailXMLNotaNFSE(ServiceContext serviceContext)
    throws MGEModelException, RemoteException;

  public abstract void enviarEmailXMLCTeCancelados(ServiceContext serviceContext)
    throws MGEModelException, RemoteException;

  public abstract void enviarEmailXMLCTE(ServiceContext serviceContext)
    throws MGEModelException, RemoteException;

  public abstract void faturar(ServiceContext serviceContext)
    throws MGEModelException, RemoteException;

  public abstract void faturarLote(ServiceContext serviceContext)
    throws MGEModelException, RemoteException;

  /**
   * The get prefix does not change the contract: the declared result type is still void.
   */
  public abstract void getResumoLoteFaturamento(ServiceContext serviceContext)
    throws MGEModelException, RemoteException;

  public abstract void getCategoriasDeNota(ServiceContext serviceContext)
    throws MGEModelException, RemoteException;

  public abstract void getProdutosDaNota(ServiceContext serviceContext)
    throws MGEModelException, RemoteException;

  public abstract void salvarTipOperFaturamento(ServiceContext serviceContext)
    throws MGEModelException, RemoteException;

  public abstract void validarPedidos(ServiceContext serviceContext)
    throws MGEModelException, RemoteException;

  public abstract void validaDtFaturamentoRetroativa(ServiceContext serviceContext)
    throws MGEModelException, RemoteException;

  public abstract void getPermissoesSeguranca(ServiceContext serviceContext)
    throws MGEModelException, RemoteException;

  public abstract void cortarItens(ServiceContext serviceContext)
    throws MGEModelException, RemoteException;

  public abstract void limparCorte(ServiceContext serviceContext)
    throws MGEModelException, RemoteException;

  public abstract void marcarItemNotaNaoPendente(ServiceContext serviceContext)
    throws MGEModelException, RemoteException;

  public abstract void marcarItensNotaNaoPendentes(ServiceContext serviceContext)
    throws MGEModelException, RemoteException;

  public abstract void getInfoCancelamento(ServiceContext serviceContext)
    throws MGEModelException, RemoteException;

  public abstract void verificaPedidoComTopDAV(ServiceContext serviceContext)
    throws MGEModelException, RemoteException;

  /**
   * Shares the exact signature of enviaRecebimentoWms; the interface itself imposes no order on
   * the two calls.
   */
  public abstract void preValidacaoEnviaRecebimentoWms(ServiceContext serviceContext)
    throws MGEModelException, RemoteException;

  public abstract void enviaRecebimentoWms(ServiceContext serviceContext)
    throws MGEModelException, RemoteException;

  public abstract void excluirLibNegOrc(ServiceContext serviceContext)
    throws MGEModelException, RemoteException;

  public abstract void aprovarFaturamentoSemConferencia(ServiceContext serviceContext)
    throws MGEModelException, RemoteException;

  /**
   * Declares plain Exception instead of MGEModelException, so a caller's catch clause must be
   * broad enough to take any checked exception.
   */
  public abstract void exibirMsgBloqueio(ServiceContext serviceContext)
    throws Exception, RemoteException;

  /**
   * Also declares plain Exception; handling written only for MGEModelException will not compile
   * around this call.
   */
  public abstract void verificaNotasComTolerancia(ServiceContext serviceContext)
    throws Exception, RemoteException;

  public abstract void getDataForTopPopup(ServiceContext serviceContext)
    throws MGEModelException, RemoteException;

  public abstract void consultaInutilizacaoNumeracao(ServiceContext serviceContext)
    throws MGEModelException, RemoteException;

  /**
   * Declares plain Exception; RemoteException is still listed by name because EJB remote methods
   * must declare it.
   */
  public abstract void getBuscarTipoApuracaoArm(ServiceContext serviceContext)
    throws Exception, RemoteException;

  public abstract void processarNotaFiscalParaCte(ServiceContext serviceContext)
    throws MGEModelException, RemoteException;

  public abstract void gerarCTe(ServiceContext serviceContext)
    throws MGEModelException, RemoteException;

  /**
   * Last of the four operations here that declare plain Exception rather than MGEModelException.
   */
  public abstract void salvarTopsFiltradas(ServiceContext serviceContext)
    throws Exception, RemoteException;
}

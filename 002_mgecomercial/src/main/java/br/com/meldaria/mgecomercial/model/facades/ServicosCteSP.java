/*
 * Remote EJB interface with 25 void operations, each taking only a ServiceContext. A client gets
 * the object from ServicosCteSPHome.create() and invokes operations on it. Twenty-three declare
 * MGEModelException with RemoteException, while eventoGuiaTranspVal and gerarXmlCTeParaConferencia
 * declare plain Exception, so their callers must handle any checked exception.
 */
package br.com.meldaria.mgecomercial.model.facades;

import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.ws.ServiceContext;

import java.rmi.RemoteException;

import javax.ejb.EJBObject;

public interface ServicosCteSP extends EJBObject
{
  /**
   * Returns void like every operation here, so nothing comes back as a return value;
   * RemoteException means the remote invocation itself failed.
   */
  public abstract void buscaProcessamentoLote(ServiceContext serviceContext)
    throws MGEModelException, RemoteException;

  public abstract void analisarCtesSubstituicao(ServiceContext serviceContext)
    throws MGEModelException, RemoteException;

  public abstract void substituirCTe(ServiceContext serviceContext)
    throws MGEModelException, RemoteException;

  public abstract void gerarComprovanteEntregaCTe(ServiceContext serviceContext)
    throws MGEModelException, RemoteException;

  public abstract void cancelamentoComprovanteEntregaCTe(ServiceContext serviceContext)
    throws MGEModelException, RemoteException;

  public abstract void imprimeDacte(ServiceContext serviceContext)
    throws MGEModelException, RemoteException;

  public abstract void consultarStatusDoServico(ServiceContext serviceContext)
    throws MGEModelException, RemoteException;

  public abstract void consultarSituacaoDaNota(ServiceContext serviceContext)
    throws MGEModelException, RemoteException;

  public abstract void gerarLote(ServiceContext serviceContext)
    throws MGEModelException, RemoteException;

  public abstract void gerarEpec(ServiceContext serviceContext)
    throws MGEModelException, RemoteException;

  /**
   * Declares plain Exception rather than MGEModelException, so a caller's handler has to accept
   * any checked exception.
   */
  public abstract void eventoGuiaTranspVal(ServiceContext serviceContext)
    throws Exception, RemoteException;

  /**
   * Also declares plain Exception; RemoteException is named anyway because the EJB
   * remote-interface rules require it.
   */
  public abstract void gerarXmlCTeParaConferencia(ServiceContext serviceContext)
    throws Exception, RemoteException;

  public abstract void gerarInutilizacaoDeNumeracaoCTE(ServiceContext serviceContext)
    throws MGEModelException, RemoteException;

  /**
   * Shares its signature with desmarcarFSDA, marcarEPEC and desmarcarEPEC; the interface places no
   * ordering between them.
   */
  public abstract void marcarFSDA(ServiceContext serviceContext)
    throws MGEModelException, RemoteException;

  public abstract void desmarcarFSDA(ServiceContext serviceContext)
    throws MGEModelException, RemoteException;

  public abstract void marcarEPEC(ServiceContext serviceContext)
    throws MGEModelException, RemoteException;

  public abstract void desmarcarEPEC(ServiceContext serviceContext)
    throws MGEModelException, RemoteException;

  public abstract void getAcompanhamentosNota(ServiceContext serviceContext)
    throws MGEModelException, RemoteException;

  public abstract void getAcompanhamentoEventos(ServiceContext serviceContext)
    throws MGEModelException, RemoteException;

  public abstract void getValorTotalNotasConhecimentoTransporte(ServiceContext serviceContext)
    throws MGEModelException, RemoteException;

  public abstract void getEstruturaCartaCorrecaoCTE(ServiceContext serviceContext)
    throws MGEModelException, RemoteException;

  public abstract void enviarCartaCorrecaoCTE(ServiceContext serviceContext)
    throws MGEModelException, RemoteException;

  public abstract void anularCTe(ServiceContext serviceContext)
    throws MGEModelException, RemoteException;

  public abstract void gerarCTeComplemento(ServiceContext serviceContext)
    throws MGEModelException, RemoteException;

  public abstract void eventoServicoDesacordo(ServiceContext serviceContext)
    throws MGEModelException, RemoteException;
}

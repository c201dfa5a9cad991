/*
 * Remote EJB business interface of the FormacaoCargaSP session bean, created through
 * FormacaoCargaSPHome. Every method has the same shape: a ServiceContext in, void out, and
 * MGEModelException or RemoteException on failure. All inputs and results therefore pass through
 * the context. The contract groups lookups, three freight-calculation entry points, load
 * sequencing, distance inclusion, configuration load and save, and generation steps under one
 * remote object.
 */
package br.com.meldaria.mgecomercial.model.facades;

import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.ws.ServiceContext;

import java.rmi.RemoteException;

import javax.ejb.EJBObject;

public interface FormacaoCargaSP
  extends EJBObject
{
  public abstract void avaliaNotasFormacaoCarga(ServiceContext ctx)
    throws MGEModelException, RemoteException;
  
  public abstract void buscaContAcesso(ServiceContext ctx)
    throws MGEModelException, RemoteException;
  
  public abstract void buscaDataOC(ServiceContext ctx)
    throws MGEModelException, RemoteException;
  
  public abstract void buscaDistanciasACadastrar(ServiceContext ctx)
    throws MGEModelException, RemoteException;
  
  public abstract void buscaNotasFormacaoCarga(ServiceContext ctx)
    throws MGEModelException, RemoteException;
  
  public abstract void buscaPesoMaximoOC(ServiceContext ctx)
    throws MGEModelException, RemoteException;
  
  public abstract void buscaTipoCalculoFrete(ServiceContext ctx)
    throws MGEModelException, RemoteException;
  
  public abstract void buscaTransportadoraOC(ServiceContext ctx)
    throws MGEModelException, RemoteException;
  
  public abstract void buscarObservacao(ServiceContext ctx)
    throws MGEModelException, RemoteException;
  
  public abstract void buscarMaxCodFormula(ServiceContext ctx)
    throws MGEModelException, RemoteException;
  
  /**
   * calculaFrete, calculaFreteFormula and calculaFreteRota are separate entry points with
   * identical signatures. The caller picks which one runs, because nothing in this interface
   * selects between them.
   */
  public abstract void calculaFrete(ServiceContext ctx)
    throws MGEModelException, RemoteException;
  
  public abstract void calculaFreteFormula(ServiceContext ctx)
    throws MGEModelException, RemoteException;
  
  public abstract void calculaFreteRota(ServiceContext ctx)
    throws MGEModelException, RemoteException;
  
  public abstract void calculaSequenciaCarga(ServiceContext ctx)
    throws MGEModelException, RemoteException;
  
  /**
   * Paired with salvarConfiguracaoFormacaoCarga. As with every method here, any loaded data goes
   * back through ctx rather than through a return value.
   */
  public abstract void carregarConfiguracaoFormacaoCarga(ServiceContext ctx)
    throws MGEModelException, RemoteException;
  
  public abstract void confirmaAlteracoesNotasOC(ServiceContext ctx)
    throws MGEModelException, RemoteException;
  
  public abstract void gerarNotasCN48(ServiceContext ctx)
    throws MGEModelException, RemoteException;
  
  public abstract void imprimirConfirmarNotasSemNumero(ServiceContext ctx)
    throws MGEModelException, RemoteException;
  
  public abstract void incluiDistancia(ServiceContext ctx)
    throws MGEModelException, RemoteException;
  
  public abstract void reordenaSequenciaCarga(ServiceContext ctx)
    throws MGEModelException, RemoteException;
  
  public abstract void salvarConfiguracaoFormacaoCarga(ServiceContext ctx)
    throws MGEModelException, RemoteException;
  
  public abstract void validaOrdemCarga(ServiceContext ctx)
    throws MGEModelException, RemoteException;
  
  /**
   * validarEmpresaFretesCidade and gerarFretesCidade are independent remote calls. This interface
   * imposes no order between them, so any required sequence is the caller's responsibility.
   */
  public abstract void validarEmpresaFretesCidade(ServiceContext ctx)
    throws MGEModelException, RemoteException;
  
  public abstract void gerarFretesCidade(ServiceContext ctx)
    throws MGEModelException, RemoteException;
}

/*
 * Remote EJB business interface of the FichaParceiroSP session bean, obtained through
 * FichaParceiroSPHome.create(). Every method takes only a ServiceContext and returns void, so
 * request data and any reply must travel through that context. Seven configuration areas
 * (BuscaMagica, ConsultaProdutos, DadosParceiro, GiroNegociacoes, Indicadores, Paineis,
 * PendenciasFinanceiras) each have one getConfig and one salvarConfig method. Each call crosses
 * the EJB remote boundary, so callers must handle RemoteException as well as the model-level
 * MGEModelException.
 */
package br.com.meldaria.mgecomercial.model.facades;

import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.ws.ServiceContext;

import java.rmi.RemoteException;

import javax.ejb.EJBObject;

public interface FichaParceiroSP
  extends EJBObject
{
  public abstract void consultarProdutos(ServiceContext ctx)
    throws MGEModelException, RemoteException;
  
  /**
   * Read side of the BuscaMagica pair whose write side is salvarConfigBuscaMagica; the other six
   * configuration areas follow the same getConfig/salvarConfig pairing.
   */
  public abstract void getConfigBuscaMagica(ServiceContext ctx)
    throws MGEModelException, RemoteException;
  
  public abstract void getConfigConsultaProdutos(ServiceContext ctx)
    throws MGEModelException, RemoteException;
  
  public abstract void getConfigDadosParceiro(ServiceContext ctx)
    throws MGEModelException, RemoteException;
  
  public abstract void getConfigGiroNegociacoes(ServiceContext ctx)
    throws MGEModelException, RemoteException;
  
  public abstract void getConfigIndicadores(ServiceContext ctx)
    throws MGEModelException, RemoteException;
  
  public abstract void getConfigPaineis(ServiceContext ctx)
    throws MGEModelException, RemoteException;
  
  public abstract void getConfigPendenciasFinanceiras(ServiceContext ctx)
    throws MGEModelException, RemoteException;
  
  public abstract void getDadosParceiro(ServiceContext ctx)
    throws MGEModelException, RemoteException;
  
  public abstract void getDetalhesLimiteCredito(ServiceContext ctx)
    throws MGEModelException, RemoteException;
  
  public abstract void getRenegociacoes(ServiceContext ctx)
    throws MGEModelException, RemoteException;
  
  public abstract void getDetalhesRenegociacao(ServiceContext ctx)
    throws MGEModelException, RemoteException;
  
  public abstract void getFatiasPendenciasFinanceiras(ServiceContext ctx)
    throws MGEModelException, RemoteException;
  
  public abstract void getFinanceiros(ServiceContext ctx)
    throws MGEModelException, RemoteException;
  
  public abstract void getFinanceirosNivel(ServiceContext ctx)
    throws MGEModelException, RemoteException;
  
  public abstract void getGiroNegociacoes(ServiceContext ctx)
    throws MGEModelException, RemoteException;
  
  public abstract void getIndicadores(ServiceContext ctx)
    throws MGEModelException, RemoteException;
  
  public abstract void getProdutosTipicos(ServiceContext ctx)
    throws MGEModelException, RemoteException;
  
  public abstract void resolverConsulta(ServiceContext ctx)
    throws MGEModelException, RemoteException;
  
  public abstract void resolverConsultaEstoque(ServiceContext ctx)
    throws MGEModelException, RemoteException;
  
  /**
   * Write counterpart of getConfigBuscaMagica; like every method here, it has no return value, so
   * any outcome reaches the caller only through ctx or an exception.
   */
  public abstract void salvarConfigBuscaMagica(ServiceContext ctx)
    throws MGEModelException, RemoteException;
  
  public abstract void salvarConfigConsultaProdutos(ServiceContext ctx)
    throws MGEModelException, RemoteException;
  
  public abstract void salvarConfigDadosParceiro(ServiceContext ctx)
    throws MGEModelException, RemoteException;
  
  public abstract void salvarConfigGiroNegociacoes(ServiceContext ctx)
    throws MGEModelException, RemoteException;
  
  public abstract void salvarConfigIndicadores(ServiceContext ctx)
    throws MGEModelException, RemoteException;
  
  public abstract void salvarConfigPaineis(ServiceContext ctx)
    throws MGEModelException, RemoteException;
  
  public abstract void salvarConfigPendenciasFinanceiras(ServiceContext ctx)
    throws MGEModelException, RemoteException;
  
  /**
   * Unlike the other methods, this one declares the broad Exception, so a caller's catch must
   * cover any checked exception and not just MGEModelException. RemoteException is still listed
   * because the remote EJB contract requires it on every method.
   */
  public abstract void exibeInformacaoParceiro(ServiceContext ctx)
    throws Exception, RemoteException;
}

/*
 * Remote EJB interface grouping fifteen void operations. Each takes a ServiceContext as its sole
 * argument and declares MGEModelException and RemoteException. The interface fixes no call order:
 * every method is an independent remote call, and any data it needs or yields must be carried by
 * the context. It also inherits EJBObject's lifecycle methods such as remove().
 */
package br.com.meldaria.mgecomercial.model.facades;

import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.ws.ServiceContext;

import java.rmi.RemoteException;

import javax.ejb.EJBObject;

/**
 * The public modifiers below are redundant, because interface methods are implicitly public, so
 * adding or dropping them changes nothing.
 */
public interface CalculoPrecosCustosSP extends EJBObject {

	/**
	 * Because the return type is void, a caller learns of failure only through an exception, never
	 * through a returned value.
	 */
	public void recalculaCamposCalculadosItem(ServiceContext ctx) throws MGEModelException, RemoteException;

	public void aplicarParametrosCalculoPrecoFinalItem(ServiceContext ctx) throws MGEModelException, RemoteException;

	public void aplicarPreferenciasPropostaComercial(ServiceContext ctx) throws MGEModelException, RemoteException;

	public void getItensParaRatear(ServiceContext ctx) throws MGEModelException, RemoteException;

	public void salvarRateioPropostaComercial(ServiceContext ctx) throws MGEModelException, RemoteException;

	public void duplicarPropostaComercial(ServiceContext ctx) throws MGEModelException, RemoteException;

	public void buscaReferenciaFornecedorPorProduto(ServiceContext ctx) throws MGEModelException, RemoteException;

	public void salvarItemKitPropostaComercial(ServiceContext ctx) throws MGEModelException, RemoteException;

	public void getDescontosItensPropostaComercial(ServiceContext ctx) throws MGEModelException, RemoteException;

	public void getImpostosSVendaItensPropostaComercial(ServiceContext ctx) throws MGEModelException, RemoteException;

	public void getInternacaoItensPropostaComercial(ServiceContext ctx) throws MGEModelException, RemoteException;

	public void recalcularTotalGeralPropostaComercial(ServiceContext ctx) throws MGEModelException, RemoteException;

	public void gerarProposta(ServiceContext ctx) throws MGEModelException, RemoteException;

	public void getItensPedidoCompra(ServiceContext ctx) throws MGEModelException, RemoteException;

	public void gerarPedidoCompra(ServiceContext ctx) throws MGEModelException, RemoteException;

}

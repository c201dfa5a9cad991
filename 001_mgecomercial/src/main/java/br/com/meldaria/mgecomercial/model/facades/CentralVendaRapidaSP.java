/*
 * Remote interface through which clients invoke the CentralVendaRapida service operations. Each
 * operation takes only the request ServiceContext and returns void. Inputs therefore come from the
 * request, and any result has to be written into the context, the way CentralApuracaoSPBean adds
 * elements to its body element.
 */
package br.com.meldaria.mgecomercial.model.facades;

import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.ws.ServiceContext;

import java.rmi.RemoteException;

import javax.ejb.EJBObject;

/**
 * As an EJBObject this is the container-backed remote view, and EJB requires each of its methods
 * to declare RemoteException. MGEModelException is declared alongside it, matching the exception
 * the service bean methods in this package declare for their own failures.
 */
public interface CentralVendaRapidaSP extends EJBObject {

	public void getEmpresas(ServiceContext ctx) throws MGEModelException, RemoteException;
	public void consultarProdutos(ServiceContext ctx) throws MGEModelException, RemoteException;
	public void getCodTabPreco(ServiceContext ctx) throws MGEModelException, RemoteException;
	public void excluirCabecalho(ServiceContext ctx) throws MGEModelException, RemoteException;
	public void descartarCarrinho(ServiceContext ctx) throws MGEModelException, RemoteException;
	public void incluirAlterarCabecalho(ServiceContext ctx) throws MGEModelException, RemoteException;
	public void incluirAlterarItemPedido(ServiceContext ctx) throws MGEModelException, RemoteException;
	public void calculaValoresItem(ServiceContext ctx) throws MGEModelException, RemoteException;
	public void removerItemPedido(ServiceContext ctx) throws MGEModelException, RemoteException;
	public void getInfoCamposItem(ServiceContext ctx) throws MGEModelException, RemoteException;
	public void consultarDetalhesEstoque(ServiceContext ctx) throws MGEModelException, RemoteException;
	public void consultarProdutosAlt(ServiceContext ctx) throws MGEModelException, RemoteException;
	public void consultarProdutosSugeridos(ServiceContext ctx) throws MGEModelException, RemoteException;
	public void consultarDetalhesPreco(ServiceContext ctx) throws MGEModelException, RemoteException;
	public void getDescontoPorQuantidade(ServiceContext ctx) throws MGEModelException, RemoteException;
	public void sugerirConfiguracoesParceiro(ServiceContext ctx) throws MGEModelException, RemoteException;
	public void salvarConfigBuscaProdutos(ServiceContext ctx) throws MGEModelException, RemoteException;
	public void getConfigBuscaProdutos(ServiceContext ctx) throws MGEModelException, RemoteException;
}

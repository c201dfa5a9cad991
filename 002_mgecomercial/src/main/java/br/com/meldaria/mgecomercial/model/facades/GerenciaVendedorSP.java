/*
 * Remote EJB business interface for a session bean, obtained through
 * GerenciaVendedorSPHome.create(). Each void operation reads its input from the ServiceContext and
 * answers through it, and may fail with MGEModelException or RemoteException.
 */
package br.com.meldaria.mgecomercial.model.facades;

import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.ws.ServiceContext;

import java.rmi.RemoteException;

import javax.ejb.EJBObject;

public interface GerenciaVendedorSP extends EJBObject {
	
	/**
	 * GerenciaProdutoSP has an operation with this same signature, but the two are distinct remote
	 * types, so a caller must look up the matching home.
	 */
	public void atualizarUltNegociacao(ServiceContext ctx)
			throws MGEModelException, RemoteException;

	public void getEstatisticas(ServiceContext ctx) 
			throws MGEModelException, RemoteException;

	public void getGruposProdutos(ServiceContext ctx) 
			throws MGEModelException, RemoteException;

	public void getMaioresParceiros(ServiceContext ctx) 
			throws MGEModelException, RemoteException;

	public void getMovimentos(ServiceContext ctx) 
			throws MGEModelException, RemoteException;

	public void getNegociacoesMensais(ServiceContext ctx) 
			throws MGEModelException, RemoteException;

	public void getPerfilParceiro(ServiceContext ctx) 
			throws MGEModelException, RemoteException;

	public void getProdutos(ServiceContext ctx) 
			throws MGEModelException, RemoteException;

}

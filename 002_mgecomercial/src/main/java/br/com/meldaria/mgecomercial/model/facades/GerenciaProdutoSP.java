/*
 * Remote EJB business interface for a session bean whose stubs come from
 * GerenciaProdutoSPHome.create(). Every operation takes a ServiceContext and returns void, so
 * request input and any response must pass through that context. Each call can fail with
 * MGEModelException from the model layer, or with RemoteException because the call crosses the
 * container's remote boundary.
 */
package br.com.meldaria.mgecomercial.model.facades;

import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.ws.ServiceContext;

import java.rmi.RemoteException;

import javax.ejb.EJBObject;

public interface GerenciaProdutoSP extends EJBObject {
	
	public void atualizarUltNegociacao(ServiceContext ctx)
			throws MGEModelException, RemoteException;

	public void getEstatisticas(ServiceContext ctx) 
			throws MGEModelException, RemoteException;

	public void getExtrato(ServiceContext ctx) 
			throws MGEModelException, RemoteException;

	public void getGruposTOPs(ServiceContext ctx) 
			throws MGEModelException, RemoteException;

	public void getMaioresParceiros(ServiceContext ctx) 
			throws MGEModelException, RemoteException;

	public void getMovimentos(ServiceContext ctx) 
			throws MGEModelException, RemoteException;

	public void getNegociacoesMensais(ServiceContext ctx) 
			throws MGEModelException, RemoteException;

	public void getPerfilParceiro(ServiceContext ctx) 
			throws MGEModelException, RemoteException;

	public void getVendedor(ServiceContext ctx) 
			throws MGEModelException, RemoteException;

}

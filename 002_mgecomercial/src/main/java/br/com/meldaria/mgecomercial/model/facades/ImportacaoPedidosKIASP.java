/*
 * Remote EJB interface with three void operations, each driven entirely through the ServiceContext
 * it receives; each may fail with MGEModelException or RemoteException.
 */
package br.com.meldaria.mgecomercial.model.facades;

import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.ws.ServiceContext;

import java.rmi.RemoteException;

import javax.ejb.EJBObject;

public interface ImportacaoPedidosKIASP extends EJBObject {
	
	public void saveConfigImportadorPedidos(ServiceContext paramServiceContext) throws MGEModelException, RemoteException;

	public void reprocessarArquivos(ServiceContext paramServiceContext) throws MGEModelException, RemoteException;

	public void processarArquivos(ServiceContext paramServiceContext) throws MGEModelException, RemoteException;

}

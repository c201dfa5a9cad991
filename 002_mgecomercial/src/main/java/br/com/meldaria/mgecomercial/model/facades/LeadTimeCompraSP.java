/*
 * Remote EJB interface with three void operations, each working through the ServiceContext it
 * receives; each may fail with MGEModelException or RemoteException.
 */
package br.com.meldaria.mgecomercial.model.facades;

import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.ws.ServiceContext;

import java.rmi.RemoteException;

import javax.ejb.EJBObject;

public interface LeadTimeCompraSP extends EJBObject {

	public void updateLeadTimeCompra(ServiceContext ctx) 
			throws MGEModelException, RemoteException;

	public void getLeadTimeCompra(ServiceContext ctx) 
			throws MGEModelException, RemoteException;

	public void getLeadTimeCompraFornecedor(ServiceContext ctx)
			throws MGEModelException, RemoteException;
	
}

/*
 * Remote EJB interface with two void operations, each taking a ServiceContext.
 */
package br.com.meldaria.mgecomercial.model.facades;

import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.ws.ServiceContext;

import java.rmi.RemoteException;

import javax.ejb.EJBObject;

public interface CentralVendaRapidaSP extends EJBObject {

	/**
	 * This method lacks the public modifier its sibling has, yet it is equally public, because
	 * interface methods always are.
	 */
	void getEmpresas(ServiceContext ctx) throws MGEModelException, RemoteException;

	public void consultarProdutos(ServiceContext ctx) throws MGEModelException, RemoteException;

}

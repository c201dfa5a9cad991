/*
 * Remote EJB interface with two void operations that take a ServiceContext and report errors as
 * MGEModelException or RemoteException.
 */
package br.com.meldaria.mgecomercial.model.facades;

import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.ws.ServiceContext;

import java.rmi.RemoteException;

import javax.ejb.EJBObject;

public interface AtualizaCustoSP extends EJBObject {
	
	public void confirmarCustos(ServiceContext serviceContext) throws MGEModelException, RemoteException;
	
	public void incluirCustoEmLote(ServiceContext serviceContext) throws MGEModelException, RemoteException;
}

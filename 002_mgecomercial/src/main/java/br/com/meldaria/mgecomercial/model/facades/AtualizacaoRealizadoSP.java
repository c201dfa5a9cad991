/*
 * Remote EJB interface with two void operations on a ServiceContext; errors arrive as
 * MGEModelException or RemoteException.
 */
package br.com.meldaria.mgecomercial.model.facades;

import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.ws.ServiceContext;

import java.rmi.RemoteException;

import javax.ejb.EJBObject;

public interface AtualizacaoRealizadoSP extends EJBObject {
	
	public void atualizaRealizado(ServiceContext serviceContext) throws MGEModelException, RemoteException;
	
	public void limparMetas(ServiceContext serviceContext) throws MGEModelException, RemoteException;
}

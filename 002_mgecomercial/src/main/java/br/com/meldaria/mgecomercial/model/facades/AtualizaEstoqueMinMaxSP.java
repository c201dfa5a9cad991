/*
 * Remote EJB interface with one void operation that receives its input through a ServiceContext.
 */
package br.com.meldaria.mgecomercial.model.facades;

import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.ws.ServiceContext;

import java.rmi.RemoteException;

import javax.ejb.EJBObject;

public interface AtualizaEstoqueMinMaxSP extends EJBObject {
	
	public void confirmaAlteracoes(ServiceContext serviceContext) throws MGEModelException, RemoteException;
}

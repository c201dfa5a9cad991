/*
 * Remote EJB interface with one void operation that declares plain Exception, so callers must
 * handle any checked exception.
 */
package br.com.meldaria.mgecomercial.model.facades;

import br.com.meldaria.ws.ServiceContext;

import java.rmi.RemoteException;

import javax.ejb.EJBObject;

public interface CadastroECFSP extends EJBObject {
	
	public void foiUtilizadaEmNotas(ServiceContext serviceContext) throws Exception, RemoteException;
}

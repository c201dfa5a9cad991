/*
 * Remote EJB interface with one void operation driven by a ServiceContext, which may fail with
 * MGEModelException or RemoteException.
 */
package br.com.meldaria.mgecomercial.model.facades;

import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.ws.ServiceContext;

import java.rmi.RemoteException;

import javax.ejb.EJBObject;

public interface ListaServicosSP extends EJBObject {
	
	public void marcarDesmarcarRegistrosFilhos(ServiceContext ctx) 
			throws MGEModelException, RemoteException;
	
}

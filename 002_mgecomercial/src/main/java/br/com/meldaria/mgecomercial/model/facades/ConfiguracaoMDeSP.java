/*
 * Remote EJB interface with three void operations on a ServiceContext. Each can fail with
 * MGEModelException or RemoteException, and none returns a value.
 */
package br.com.meldaria.mgecomercial.model.facades;

import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.ws.ServiceContext;

import java.rmi.RemoteException;

import javax.ejb.EJBObject;

public interface ConfiguracaoMDeSP extends EJBObject {

	public void consultarNotas(ServiceContext ctx) throws MGEModelException, RemoteException;

	public void consultarDocumentoDFe(ServiceContext ctx) throws MGEModelException, RemoteException;

	public void processarDocumentos(ServiceContext ctx) throws MGEModelException, RemoteException;

}

/*
 * Remote EJB interface for the quick-sale layout services: creating a layout, returning its
 * metadata and token configuration, saving that configuration, and linking, unlinking and listing
 * the TOPs bound to a layout. Every method receives a ServiceContext and may raise
 * MGEModelException or RemoteException.
 */
package br.com.meldaria.mgecomercial.model.facades;

import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.ws.ServiceContext;

import java.rmi.RemoteException;

import javax.ejb.EJBObject;

public interface ConfiguradorLayoutVendaRapidaSP extends EJBObject {
	public void criarLayout(ServiceContext ctx) throws MGEModelException, RemoteException;

	public void getMetadadosCVR(ServiceContext ctx) throws MGEModelException, RemoteException;

	public void getMetadadosConfigToken(ServiceContext ctx) throws MGEModelException, RemoteException;

	public void saveConfigToken(ServiceContext ctx) throws MGEModelException, RemoteException;

	public void vincularTops(ServiceContext paramServiceContext) throws MGEModelException, RemoteException;

	public void desvincularTops(ServiceContext paramServiceContext) throws MGEModelException, RemoteException;

	public void getTops(ServiceContext paramServiceContext) throws MGEModelException, RemoteException;
}

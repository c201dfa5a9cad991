/*
 * Remote EJB interface with two void operations driven through a ServiceContext; each can throw
 * MGEModelException or RemoteException.
 */
package br.com.meldaria.mgecomercial.model.facades;

import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.ws.ServiceContext;

import java.rmi.RemoteException;

import javax.ejb.EJBObject;

public interface ImpressaoEtiquetaVolConferenciaSP extends EJBObject {
	
	public void imprimir(ServiceContext ctx) 
			throws MGEModelException, RemoteException;

	public void getSequenciaVolumes(ServiceContext ctx)
			throws MGEModelException, RemoteException;
}

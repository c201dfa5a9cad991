/*
 * Remote EJB interface with five void operations, each taking a ServiceContext as its only
 * argument, so inputs and results travel through that context. Callers must handle
 * MGEModelException and RemoteException on each call.
 */
package br.com.meldaria.mgecomercial.model.facades;

import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.ws.ServiceContext;

import java.rmi.RemoteException;

import javax.ejb.EJBObject;

public interface ImpressaoEtiquetaSP extends EJBObject {
	
	public void baixarLayout(ServiceContext ctx) 
			throws MGEModelException, RemoteException;

	public void imprimirEtiquetasParceiro(ServiceContext ctx)
			throws MGEModelException, RemoteException;

	public void imprimirEtiquetasParceiroCentral(ServiceContext ctx) 
			throws MGEModelException, RemoteException;
	
	public void imprimirEtiquetasProdutoCentral(ServiceContext ctx) 
			throws MGEModelException, RemoteException;

	public void imprimirEtiquetasProduto(ServiceContext ctx) 
			throws MGEModelException, RemoteException;

}

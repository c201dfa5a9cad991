/*
 * Remote EJB interface with three void operations that take a ServiceContext, which carries both
 * the request and the reply; each may fail with MGEModelException or RemoteException.
 */
package br.com.meldaria.mgecomercial.model.facades;

import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.ws.ServiceContext;

import java.rmi.RemoteException;

import javax.ejb.EJBObject;

public interface ImportacaoExportacaoDIFACTSP extends EJBObject {
	public void importarArquivo(ServiceContext ctx) throws MGEModelException, RemoteException;

	public void exportarArquivo(ServiceContext ctx) throws MGEModelException, RemoteException;
	
	public void validaConfiguracao(ServiceContext ctx) throws MGEModelException, RemoteException;
}

/*
 * Remote EJB interface with three void operations that take a ServiceContext carrying input and
 * output; each may fail with MGEModelException or RemoteException.
 */
package br.com.meldaria.mgecomercial.model.facades;

import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.ws.ServiceContext;

import java.rmi.RemoteException;

import javax.ejb.EJBObject;

public interface IntercambioEletronicoDadosSP extends EJBObject {

	public void gerarArquivoRemessa(ServiceContext ctx) 
			throws MGEModelException, RemoteException;

	public void getParametrosVariaveis(ServiceContext ctx) 
			throws MGEModelException, RemoteException;

	public void resolverConsulta(ServiceContext ctx) 
			throws MGEModelException, RemoteException;

}

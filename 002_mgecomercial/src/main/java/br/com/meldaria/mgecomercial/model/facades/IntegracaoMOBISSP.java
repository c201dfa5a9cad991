/*
 * Remote EJB interface with three void operations, each driven by the ServiceContext it receives;
 * each may fail with MGEModelException or RemoteException.
 */
package br.com.meldaria.mgecomercial.model.facades;

import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.ws.ServiceContext;

import java.rmi.RemoteException;

import javax.ejb.EJBObject;

public interface IntegracaoMOBISSP extends EJBObject {

	public void marcarArquivosParaReprocessar(ServiceContext ctx) throws MGEModelException, RemoteException;
	public void salvarConfigIntegracao(ServiceContext ctx) throws MGEModelException, RemoteException;
	public void processar(ServiceContext ctx) throws MGEModelException, RemoteException;

}

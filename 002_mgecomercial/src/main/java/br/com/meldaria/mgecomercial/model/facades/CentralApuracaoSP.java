/*
 * Remote EJB interface with two void operations on a ServiceContext, each declaring
 * MGEModelException and RemoteException. Nothing here ties one call to the other.
 */
package br.com.meldaria.mgecomercial.model.facades;

import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.ws.ServiceContext;

import java.rmi.RemoteException;

import javax.ejb.EJBObject;

public interface CentralApuracaoSP extends EJBObject {

	public void salvarReceitaBrutaAnterior(ServiceContext ctx) throws MGEModelException, RemoteException;

	public void processarApuracao(ServiceContext ctx) throws MGEModelException, RemoteException;

}

/*
 * Remote EJB interface with three void operations. Each takes a ServiceContext and declares
 * MGEModelException and RemoteException, so results pass back only through the context.
 */
package br.com.meldaria.mgecomercial.model.facades;

import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.ws.ServiceContext;

import java.rmi.RemoteException;

import javax.ejb.EJBObject;

public interface ConfiguracaoEmailReciverSP extends EJBObject {

	public void consultarNotas(ServiceContext ctx) throws MGEModelException, RemoteException;

	public void testarConfiguracoes(ServiceContext ctx) throws MGEModelException, RemoteException;

	public void removerConfiguracao(ServiceContext ctx) throws MGEModelException, RemoteException;

}

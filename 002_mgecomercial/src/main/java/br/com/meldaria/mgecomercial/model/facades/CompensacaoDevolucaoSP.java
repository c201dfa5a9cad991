/*
 * Remote EJB interface with a single void operation on a ServiceContext, declaring
 * MGEModelException and RemoteException.
 */
package br.com.meldaria.mgecomercial.model.facades;

import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.ws.ServiceContext;

import java.rmi.RemoteException;

import javax.ejb.EJBObject;

public interface CompensacaoDevolucaoSP extends EJBObject {
	public void compensarDevolucao(ServiceContext ctx) throws MGEModelException, RemoteException;

}

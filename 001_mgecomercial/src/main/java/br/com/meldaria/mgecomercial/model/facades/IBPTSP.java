/*
 * Remote EJB interface with a single operation, executarAgora, taking a ServiceContext and able to
 * throw MGEModelException or RemoteException.
 */
package br.com.meldaria.mgecomercial.model.facades;

import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.ws.ServiceContext;

import java.rmi.RemoteException;

import javax.ejb.EJBObject;

public interface IBPTSP extends EJBObject {
	public void executarAgora(ServiceContext ctx)
			throws MGEModelException, RemoteException;
}

/*
 * Remote EJB interface with two void operations on a ServiceContext, declaring MGEModelException
 * and RemoteException.
 */
package br.com.meldaria.mgecomercial.model.facades;

import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.ws.ServiceContext;

import java.rmi.RemoteException;

import javax.ejb.EJBObject;

public interface ComissaoFormulaSP extends EJBObject {

	void calcularComissao(ServiceContext ctx) throws MGEModelException, RemoteException;

	void recalcularComissao(ServiceContext ctx) throws MGEModelException, RemoteException;

}

/*
 * Remote EJB interface with three void operations. Each takes only a ServiceContext, so inputs and
 * results pass through that context, and each can fail with MGEModelException or RemoteException.
 */
package br.com.meldaria.mgecomercial.model.facades;

import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.ws.ServiceContext;

import java.rmi.RemoteException;

import javax.ejb.EJBObject;

public interface CalculoCustoBaseadoFinanceiroSP extends EJBObject {

	void atualizarCustos(ServiceContext ctx) throws MGEModelException, RemoteException;

	void calcularCustos(ServiceContext ctx) throws MGEModelException, RemoteException;

	void converterFiltroDelphi2Java(ServiceContext ctx) throws MGEModelException, RemoteException;

}

/*
 * Remote EJB interface with three void operations, each taking a ServiceContext.
 */
package br.com.meldaria.mgecomercial.model.facades;

import br.com.meldaria.ws.ServiceContext;

import java.rmi.RemoteException;

import javax.ejb.EJBObject;

public interface CalculoLimiteCreditoSP extends EJBObject {

	/**
	 * Every operation here declares plain Exception, so callers must handle any checked exception,
	 * not only RemoteException.
	 */
	void calcularLimiteCredito(ServiceContext ctx) throws Exception, RemoteException;

	void salvaValorManual(ServiceContext ctx) throws Exception, RemoteException;

	void efetivaLimiteParceiro(ServiceContext ctx) throws Exception, RemoteException;

}

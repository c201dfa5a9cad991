/*
 * Remote EJB interface with one void operation that takes a ServiceContext and declares plain
 * Exception.
 */
package br.com.meldaria.mgecomercial.model.facades;

import br.com.meldaria.ws.ServiceContext;

import java.rmi.RemoteException;

import javax.ejb.EJBObject;

public interface CalculoMediaBcIcmsStSP extends EJBObject {

	void buscarCalculoMedia(ServiceContext ctx) throws Exception, RemoteException;

}

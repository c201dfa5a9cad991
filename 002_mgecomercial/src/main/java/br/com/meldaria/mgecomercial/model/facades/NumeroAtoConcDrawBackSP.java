/*
 * Remote interface with one void operation. Its input and its outcome pass only through the
 * ServiceContext or an MGEModelException.
 */
package br.com.meldaria.mgecomercial.model.facades;

import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.ws.ServiceContext;

import java.rmi.RemoteException;

import javax.ejb.EJBObject;

public interface NumeroAtoConcDrawBackSP extends EJBObject {
	
	public void validarDadosExportacao(ServiceContext sctx) throws MGEModelException, RemoteException;

}

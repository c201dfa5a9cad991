/*
 * Remote interface with two void operations taking a ServiceContext. Both declare
 * MGEModelException and RemoteException, and instances come from
 * NotasApuracaoReceitaSPHome.create().
 */
package br.com.meldaria.mgecomercial.model.facades;

import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.ws.ServiceContext;

import java.rmi.RemoteException;

import javax.ejb.EJBObject;

public interface NotasApuracaoReceitaSP extends EJBObject {
	
	public void processarApuracao(ServiceContext sctx) throws MGEModelException, RemoteException;
	public void atualizarNotasDaReceita(ServiceContext sctx) throws MGEModelException, RemoteException;

}

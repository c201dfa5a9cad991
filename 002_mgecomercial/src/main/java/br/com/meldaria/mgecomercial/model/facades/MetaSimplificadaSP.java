/*
 * Remote interface with two void operations. Their input and output move only through the
 * ServiceContext argument. Clients obtain it from MetaSimplificadaSPHome.create().
 */
package br.com.meldaria.mgecomercial.model.facades;

import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.ws.ServiceContext;

import java.rmi.RemoteException;

import javax.ejb.EJBObject;

public interface MetaSimplificadaSP extends EJBObject {
	
	public void getConfiguracoesMetaSimplificadas(final ServiceContext sctx) throws MGEModelException, RemoteException;
	public void incluirMetas(final ServiceContext sctx) throws MGEModelException, RemoteException;

}

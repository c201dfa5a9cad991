/*
 * Remote interface with two void operations taking a ServiceContext. It is obtained through
 * MontagemRomaneioSPHome.create(), and results return through the context.
 */
package br.com.meldaria.mgecomercial.model.facades;

import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.ws.ServiceContext;

import java.rmi.RemoteException;

import javax.ejb.EJBObject;

public interface MontagemRomaneioSP extends EJBObject {
	
	public void refaturarRomaneios(final ServiceContext sctx) throws MGEModelException, RemoteException;
	public void gerarRomaneio(final ServiceContext sctx) throws MGEModelException, RemoteException;

}

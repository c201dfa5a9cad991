/*
 * Remote interface with four void operations, each taking only a ServiceContext, so their inputs
 * and results travel through that context. Clients get it from MapaFormacaoCargaSPHome.create().
 * The final parameter modifiers do not bind implementing classes.
 */
package br.com.meldaria.mgecomercial.model.facades;

import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.ws.ServiceContext;

import java.rmi.RemoteException;

import javax.ejb.EJBObject;

public interface MapaFormacaoCargaSP extends EJBObject {
	
	public void buscaInfosMapa(final ServiceContext sctx) throws MGEModelException, RemoteException;
	public void confirmaAlteracoesNotas(final ServiceContext sctx) throws MGEModelException, RemoteException;
	public void buscaDetalhesNotasGrid(final ServiceContext sctx) throws MGEModelException, RemoteException;
	public void buscaInformacoesOC(final ServiceContext sctx) throws MGEModelException, RemoteException;

}

/*
 * Remote interface of a session bean with ten void operations, each taking only a ServiceContext.
 * Data comes back solely through that context, even from the get-prefixed methods. Every method
 * declares only MGEModelException and RemoteException. Clients obtain it from
 * NumeroSerieGlobalSPHome.create().
 */
package br.com.meldaria.mgecomercial.model.facades;

import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.ws.ServiceContext;

import java.rmi.RemoteException;

import javax.ejb.EJBObject;

public interface NumeroSerieGlobalSP extends EJBObject {
	
	public void getItensNota(ServiceContext sctx) throws MGEModelException, RemoteException;
	public void trocarSerie(ServiceContext sctx) throws MGEModelException, RemoteException;
	public void removerSeries(ServiceContext sctx) throws MGEModelException, RemoteException;
	public void salvarConferenciaExclusaoCancelamento(ServiceContext sctx) throws MGEModelException, RemoteException;
	public void salvarConferencia(ServiceContext sctx) throws MGEModelException, RemoteException;
	public void getProdutoPorNumeroSerie(ServiceContext sctx) throws MGEModelException, RemoteException;
	public void getSeriesConferidas(ServiceContext sctx) throws MGEModelException, RemoteException;
	/**
	 * This method and desbloquearNumeroSerieGlobal share one signature. The interface enforces no
	 * pairing or ordering between them.
	 */
	public void bloquearNumeroSerieGlobal(ServiceContext sctx) throws MGEModelException, RemoteException;
	public void desbloquearNumeroSerieGlobal(ServiceContext sctx) throws MGEModelException, RemoteException;
	public void trocarNumeroSerieFabricante(ServiceContext sctx) throws MGEModelException, RemoteException;

}

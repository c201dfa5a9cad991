/*
 * Remote interface with six void operations. Each takes only a ServiceContext and declares
 * MGEModelException and RemoteException. The interface itself imposes no sequence among linking,
 * concluding, reopening or undoing. Instances come from OrdemDespachoSPHome.create().
 */
package br.com.meldaria.mgecomercial.model.facades;

import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.ws.ServiceContext;

import java.rmi.RemoteException;

import javax.ejb.EJBObject;

public interface OrdemDespachoSP extends EJBObject {
	
	public void vincularNotas(ServiceContext sctx) throws MGEModelException, RemoteException;
	public void desvincularNotas(ServiceContext sctx) throws MGEModelException, RemoteException;	
	public void concluirOrdemDespacho(ServiceContext sctx) throws MGEModelException, RemoteException;
	public void reabrirOrdemDespacho(ServiceContext sctx) throws MGEModelException, RemoteException;
	public void desfazerOrdemDespacho(ServiceContext sctx) throws MGEModelException, RemoteException;
	public void imprimirMinuta(ServiceContext sctx) throws MGEModelException, RemoteException;	

}

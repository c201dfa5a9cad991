/*
 * Remote EJB interface with seven operations. Each one receives a ServiceContext and returns void,
 * so request data and replies pass through that context. Business errors come back as
 * MGEModelException, and RMI transport problems as RemoteException.
 */
package br.com.meldaria.mgecomercial.model.facades;

import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.ws.ServiceContext;

import java.rmi.RemoteException;

import javax.ejb.EJBObject;

public interface AliquotaICMSSP extends EJBObject {
	    
	public void buildTreeAliquotas(ServiceContext serviceContext) throws MGEModelException, RemoteException;
	
	/**
	 * resolveCombosRestricao and buscaOpcoesRestricao share the same signature, so only the bean
	 * behind them tells them apart.
	 */
	public void resolveCombosRestricao(ServiceContext serviceContext) throws MGEModelException, RemoteException;
	
	public void buscaOpcoesRestricao(ServiceContext serviceContext) throws MGEModelException, RemoteException;
	
	public void registrarPrioridades(ServiceContext serviceContext) throws MGEModelException, RemoteException;
	
	public void copiarIcms(ServiceContext serviceContext) throws MGEModelException, RemoteException;
	
	public void reverterUltimaExecucao(ServiceContext serviceContext) throws MGEModelException, RemoteException;
	
	public void validarFiltroAliquotaICMS(ServiceContext serviceContext) throws MGEModelException, RemoteException;

}

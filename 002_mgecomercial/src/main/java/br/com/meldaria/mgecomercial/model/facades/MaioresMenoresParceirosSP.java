/*
 * Remote EJB interface with three void operations, each taking a ServiceContext that carries the
 * request and the reply; each may fail with MGEModelException or RemoteException.
 */
package br.com.meldaria.mgecomercial.model.facades;

import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.ws.ServiceContext;

import java.rmi.RemoteException;

import javax.ejb.EJBObject;

public interface MaioresMenoresParceirosSP extends EJBObject {

	public void buscarGruposTops(ServiceContext ctx)
			throws MGEModelException, RemoteException;

	public void gerarMovimentoMensal(ServiceContext ctx)
			throws MGEModelException, RemoteException; 

	public void gerarRelatorio(ServiceContext ctx)
			throws MGEModelException, RemoteException;
	
}

/*
 * Remote EJB business interface for a session bean, obtained through
 * GerenciaVeiculosSPHome.create(). Each operation takes a ServiceContext and returns void, so both
 * input and output travel through that context. Callers must handle MGEModelException from the
 * model layer and RemoteException from the remote call.
 */
package br.com.meldaria.mgecomercial.model.facades;

import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.ws.ServiceContext;

import java.rmi.RemoteException;

import javax.ejb.EJBObject;

public interface GerenciaVeiculosSP extends EJBObject {
	
	public void buscarPecasCombAgrupado(ServiceContext paramServiceContext) throws MGEModelException, RemoteException;
	
	public void buscarDetalhesPecasComb(ServiceContext paramServiceContext) throws MGEModelException, RemoteException;
	
	public void buscarOrdemCarga(ServiceContext paramServiceContext) throws MGEModelException, RemoteException;
	
	public void buscarCabecalhoFinanceiro(ServiceContext paramServiceContext) throws MGEModelException, RemoteException;
	
	public void buscarDespesas(ServiceContext paramServiceContext) throws MGEModelException, RemoteException;
}

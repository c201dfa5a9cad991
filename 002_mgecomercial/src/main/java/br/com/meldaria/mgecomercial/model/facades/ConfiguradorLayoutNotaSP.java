/*
 * Remote EJB interface with ten void operations, each taking only a ServiceContext and declaring
 * MGEModelException and RemoteException. Inputs and outputs must therefore travel in the context,
 * and failures surface as one of these two exceptions.
 */
package br.com.meldaria.mgecomercial.model.facades;

import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.ws.ServiceContext;

import java.rmi.RemoteException;

import javax.ejb.EJBObject;

/**
 * The public modifiers below are redundant, since interface methods are implicitly public. Every
 * call is an independent remote invocation with no ordering enforced here.
 */
public interface ConfiguradorLayoutNotaSP extends EJBObject {

	public void desvincularTops(ServiceContext ctx) throws MGEModelException, RemoteException;

	public void getOpcoesByFieldName(ServiceContext ctx) throws MGEModelException, RemoteException;

	public void getCamposDisponiveis(ServiceContext ctx) throws MGEModelException, RemoteException;

	public void getLayoutsNota(ServiceContext ctx) throws MGEModelException, RemoteException;

	public void getMetadadosCentralNota(ServiceContext ctx) throws MGEModelException, RemoteException;

	public void getNuLayout(ServiceContext ctx) throws MGEModelException, RemoteException;

	public void getTops(ServiceContext ctx) throws MGEModelException, RemoteException;

	public void removerLayout(ServiceContext ctx) throws MGEModelException, RemoteException;

	public void salvarLayout(ServiceContext ctx) throws MGEModelException, RemoteException;

	public void vincularTops(ServiceContext ctx) throws MGEModelException, RemoteException;

}

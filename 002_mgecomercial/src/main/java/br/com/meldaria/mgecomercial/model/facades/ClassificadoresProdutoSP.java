/*
 * Remote EJB interface with three void operations. Each receives a ServiceContext and can fail
 * with MGEModelException or RemoteException. With no return values, outcomes reach the caller only
 * through the context or an exception.
 */
package br.com.meldaria.mgecomercial.model.facades;

import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.ws.ServiceContext;

import java.rmi.RemoteException;

import javax.ejb.EJBObject;

public interface ClassificadoresProdutoSP extends EJBObject {

	void addClassificadorNaEstrutura(ServiceContext ctx) throws MGEModelException, RemoteException;

	void excluirClassificadoresNaEstrutura(ServiceContext ctx) throws MGEModelException, RemoteException;

	void getEstruturaClassificadores(ServiceContext ctx) throws MGEModelException, RemoteException;

}

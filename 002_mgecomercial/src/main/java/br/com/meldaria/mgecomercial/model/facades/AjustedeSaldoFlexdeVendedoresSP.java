/*
 * Remote EJB interface with five void operations, each taking a ServiceContext. Having no return
 * values, they hand results back through that context, and failures come back as MGEModelException
 * or RemoteException.
 */
package br.com.meldaria.mgecomercial.model.facades;

import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.ws.ServiceContext;

import java.rmi.RemoteException;

import javax.ejb.EJBObject;

public interface AjustedeSaldoFlexdeVendedoresSP extends EJBObject {
	public void gerarAdiantamentoSaldoFlex(ServiceContext serviceContext)
			throws MGEModelException, RemoteException;
	public void gerarParcelasAdiantamentoSaldoFlex(ServiceContext serviceContext)
			throws MGEModelException, RemoteException;
	/**
	 * getAdiantamento returns nothing, so whatever it fetches has to be read from the
	 * ServiceContext passed in.
	 */
	public void getAdiantamento(ServiceContext serviceContext)
			throws MGEModelException, RemoteException;
	public void confirmarParcelasAdiantamentoSaldoFlex(ServiceContext serviceContext)
			throws MGEModelException, RemoteException;
	public void atualizarParcelasPendentes(ServiceContext serviceContext)
			throws MGEModelException, RemoteException;

}

/*
 * Remote interface with seven void operations, each taking only a ServiceContext. It is obtained
 * through OrdemCargaSPHome.create().
 */
package br.com.meldaria.mgecomercial.model.facades;

import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.ws.ServiceContext;

import java.rmi.RemoteException;

import javax.ejb.EJBObject;

public interface OrdemCargaSP extends EJBObject {
	
	public void gerarAcompanhamento(ServiceContext sctx) throws MGEModelException, RemoteException;
	/**
	 * From here on, all six remaining methods declare plain Exception; only gerarAcompanhamento is
	 * limited to MGEModelException.
	 */
	public void reservarEstoque(ServiceContext sctx) throws Exception, RemoteException;
	public void desvincularOrdemCarga(ServiceContext sctx) throws Exception, RemoteException;
	public void vinculaOrdemCarga(ServiceContext sctx) throws Exception, RemoteException;
	public void criarViagemOrdemCarga(ServiceContext sctx) throws Exception, RemoteException;
	public void validaOrdemCarga(ServiceContext sctx) throws Exception, RemoteException;
	public void getInformacoesVeiculo(ServiceContext sctx) throws Exception, RemoteException;

}

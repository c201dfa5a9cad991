/*
 * Remote EJB business interface of seven ServiceContext operations. Unlike the other facades here,
 * each method declares plain Exception, so callers must be ready for any checked exception, not
 * only a model exception.
 */
package br.com.meldaria.mgecomercial.model.facades;

import br.com.meldaria.ws.ServiceContext;

import java.rmi.RemoteException;

import javax.ejb.EJBObject;

public interface CrediarioSP extends EJBObject {
    public void getDescricaoAndOpcaoCampos(ServiceContext serviceContext) throws Exception, RemoteException;
    public void getMediaDiasAtraso(ServiceContext serviceContext) throws Exception, RemoteException;
    public void getCredito(ServiceContext serviceContext) throws Exception, RemoteException;
    /**
     * Inserting and updating share one remote call, so the choice between them is made on the
     * server side rather than by the caller.
     */
    public void insertOrUpdateClienteCrediario(ServiceContext serviceContext) throws Exception, RemoteException;
    public void getClientesWithPaginacaoAndPesquisa(ServiceContext serviceContext) throws Exception, RemoteException;
    public void getCliente(ServiceContext serviceContext) throws Exception, RemoteException;
    public void removerCliente(ServiceContext serviceContext) throws Exception, RemoteException;
}

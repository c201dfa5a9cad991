/*
 * Remote interface with seven void operations. None returns a value despite the get prefixes, so
 * data reaches the caller only through the ServiceContext argument. Every method declares
 * MGEModelException and RemoteException. Clients obtain it from PedidoOfflineSPHome.create().
 */
package br.com.meldaria.mgecomercial.model.facades;

import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.ws.ServiceContext;

import java.rmi.RemoteException;

import javax.ejb.EJBObject;

public interface PedidoOfflineSP extends EJBObject {

    public void getConfig(ServiceContext sctx) throws MGEModelException, RemoteException;
    public void getDescontosPromocionais(ServiceContext sctx) throws MGEModelException, RemoteException;
    public void getParceiros(ServiceContext sctx) throws MGEModelException, RemoteException;
    public void getProdutos(ServiceContext sctx) throws MGEModelException, RemoteException;
    public void getTiposNegociacao(ServiceContext sctx) throws MGEModelException, RemoteException;
    public void getTotalLinhasEntidade(ServiceContext sctx) throws MGEModelException, RemoteException;
    public void incluirAlternarPedidosInBatch(ServiceContext sctx) throws MGEModelException, RemoteException;
}

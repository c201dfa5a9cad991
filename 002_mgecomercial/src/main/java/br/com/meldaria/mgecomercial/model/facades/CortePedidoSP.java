/*
 * Remote EJB business interface with twelve operations, every one taking a ServiceContext,
 * returning nothing and declaring MGEModelException and RemoteException.
 */
package br.com.meldaria.mgecomercial.model.facades;

import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.ws.ServiceContext;

import java.rmi.RemoteException;

import javax.ejb.EJBObject;

public interface CortePedidoSP extends EJBObject {
    /**
     * cortarPedidos and cortarTodosPedidos share the same signature, so whether some or all orders
     * are affected can only be told by the method called and what the context carries.
     */
    public void cortarPedidos(ServiceContext sctx) throws MGEModelException, RemoteException;
    public void cortarTodosPedidos(ServiceContext sctx) throws MGEModelException, RemoteException;
    public void getConfig(ServiceContext sctx) throws MGEModelException, RemoteException;
    public void getEstoques(ServiceContext sctx) throws MGEModelException, RemoteException;
    public void getItens(ServiceContext sctx) throws MGEModelException, RemoteException;
    public void getPedidos(ServiceContext sctx) throws MGEModelException, RemoteException;
    public void getCabecalhoPedido(ServiceContext sctx) throws MGEModelException, RemoteException;
    public void getProdutos(ServiceContext sctx) throws MGEModelException, RemoteException;
	public void limparCortesPedidos(ServiceContext sctx) throws MGEModelException, RemoteException;
	public void salvarConfig(ServiceContext sctx) throws MGEModelException, RemoteException;
	public void salvarCortesPedidos(ServiceContext sctx) throws MGEModelException, RemoteException;
	public void getConfTela(ServiceContext sctx) throws MGEModelException, RemoteException;
}

/*
 * Remote interface with a single void operation. Its input and result move only through the
 * ServiceContext argument.
 */
package br.com.meldaria.mgecomercial.model.facades;

import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.ws.ServiceContext;

import java.rmi.RemoteException;

import javax.ejb.EJBObject;

public interface PedidoTransferenciaFiliaisSP extends EJBObject {
	
	public void gerarPedido(ServiceContext sctx) throws MGEModelException, RemoteException;

}

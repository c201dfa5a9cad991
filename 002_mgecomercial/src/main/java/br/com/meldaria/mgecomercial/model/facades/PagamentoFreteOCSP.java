/*
 * Remote interface with four void operations. Results travel back through the ServiceContext. The
 * final modifier on two parameters has no effect on implementations. Obtained via
 * PagamentoFreteOCSPHome.create().
 */
package br.com.meldaria.mgecomercial.model.facades;

import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.ws.ServiceContext;

import java.rmi.RemoteException;

import javax.ejb.EJBObject;

public interface PagamentoFreteOCSP extends EJBObject {
	
	public void getFretesPorOC(final ServiceContext sctx) throws MGEModelException, RemoteException;
	public void getFretesPautados(final ServiceContext sctx) throws MGEModelException, RemoteException;
	public void desfazerAcerto(ServiceContext sctx) throws MGEModelException, RemoteException;
	public void acertar(ServiceContext sctx) throws MGEModelException, RemoteException;
}

/*
 * Remote EJB business interface for the consolidation service, with four operations that share one
 * signature: each takes a ServiceContext, returns nothing and declares RemoteException, as every
 * EJB remote method must.
 */
package br.com.meldaria.mgecomercial.model.facades;

import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.ws.ServiceContext;

import java.rmi.RemoteException;

import javax.ejb.EJBObject;

public interface ConsolidadorGerenteOnlineSP extends EJBObject {
    /**
     * Because the methods return void, request data and any reply can only pass through the
     * ServiceContext argument.
     */
    public void getInfoConsolidacoesEmAndamento(ServiceContext sctx) throws MGEModelException, RemoteException;
    public void getInfoConsolidacao(ServiceContext sctx) throws MGEModelException, RemoteException;
    public void executarAgora(ServiceContext sctx) throws MGEModelException, RemoteException;
    public void invalidarConsolidacao(ServiceContext sctx) throws MGEModelException, RemoteException;
}

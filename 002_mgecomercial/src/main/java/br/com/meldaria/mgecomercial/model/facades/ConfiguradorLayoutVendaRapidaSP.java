/*
 * Remote EJB interface with five void operations, each taking a ServiceContext and declaring
 * MGEModelException and RemoteException. No method returns a value, so data flows only through the
 * context.
 */
package br.com.meldaria.mgecomercial.model.facades;

import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.ws.ServiceContext;

import java.rmi.RemoteException;

import javax.ejb.EJBObject;

public interface ConfiguradorLayoutVendaRapidaSP extends EJBObject {
    /**
     * The parameter name paramServiceContext differs from the ctx used elsewhere, but only its
     * type matters to callers and implementations.
     */
    void getConfig(ServiceContext paramServiceContext)
            throws MGEModelException, RemoteException;

    void getConfigs(ServiceContext paramServiceContext)
            throws MGEModelException, RemoteException;

    void salvarConfig(ServiceContext paramServiceContext)
            throws MGEModelException, RemoteException;

    void getMetadadosConfigToken(ServiceContext paramServiceContext)
            throws MGEModelException, RemoteException;

    void saveConfigToken(ServiceContext paramServiceContext)
            throws MGEModelException, RemoteException;
}

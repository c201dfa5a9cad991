/*
 * Remote EJB interface with one operation, forcarEnvio, which returns nothing and exchanges its
 * data through the ServiceContext.
 */
package br.com.meldaria.mgecomercial.model.facades;

import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.ws.ServiceContext;

import java.rmi.RemoteException;

import javax.ejb.EJBObject;

public interface EnvioNotaSP extends EJBObject {
    void forcarEnvio(ServiceContext paramServiceContext) throws MGEModelException, RemoteException;
}

/*
 * Remote EJB interface with one void operation, copiaGarantias, whose input and output both travel
 * through the ServiceContext argument.
 */
package br.com.meldaria.mgecomercial.model.facades;

import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.ws.ServiceContext;

import java.rmi.RemoteException;

import javax.ejb.EJBObject;

public interface ExtensoesGarantiaSP extends EJBObject {
    void copiaGarantias(ServiceContext paramServiceContext) throws MGEModelException, RemoteException;
}

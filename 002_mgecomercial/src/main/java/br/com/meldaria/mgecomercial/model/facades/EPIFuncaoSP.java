/*
 * Remote EJB interface with a single operation, importarEPI, whose input and output both travel
 * through the ServiceContext.
 */
package br.com.meldaria.mgecomercial.model.facades;

import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.ws.ServiceContext;

import java.rmi.RemoteException;

import javax.ejb.EJBObject;

public interface EPIFuncaoSP extends EJBObject {
    void importarEPI(ServiceContext paramServiceContext) throws MGEModelException, RemoteException;
}

/*
 * Remote interface with three void operations. Each takes only a ServiceContext and declares plain
 * Exception, so callers must handle any checked exception.
 */
package br.com.meldaria.mgecomercial.model.facades;

import br.com.meldaria.ws.ServiceContext;

import java.rmi.RemoteException;

import javax.ejb.EJBObject;

public interface ModeloTOPSP extends EJBObject {
	
	public void loadRecordsHub(ServiceContext sctx) throws Exception, RemoteException;
	
	public void saveRecordsHub(ServiceContext sctx) throws Exception, RemoteException;
	
	public void removeRecordsHub(ServiceContext sctx) throws Exception, RemoteException;	

}

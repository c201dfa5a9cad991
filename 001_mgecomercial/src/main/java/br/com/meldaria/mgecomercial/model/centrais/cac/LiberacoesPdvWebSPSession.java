/*
 * Concrete session bean over LiberacoesPdvWebSPBean. Its overrides only forward to the superclass,
 * whose activate, passivate and remove callbacks are empty and whose setSessionContext just stores
 * the context. It adds an empty no-argument ejbCreate.
 */
package br.com.meldaria.mgecomercial.model.centrais.cac;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

public class LiberacoesPdvWebSPSession extends LiberacoesPdvWebSPBean implements SessionBean {
		
	public void ejbActivate() throws EJBException, RemoteException {
		super.ejbActivate();
	}
	
	public void ejbPassivate() throws EJBException, RemoteException {
		super.ejbPassivate();
	}
	
	public void setSessionContext(SessionContext ctx) throws EJBException, RemoteException {
		super.setSessionContext(ctx);
	}
	
	public void unsetSessionContext() {}
	
	public void ejbRemove() throws EJBException, RemoteException {
		super.ejbRemove();
	}
	
	public void ejbCreate() throws CreateException {}
}

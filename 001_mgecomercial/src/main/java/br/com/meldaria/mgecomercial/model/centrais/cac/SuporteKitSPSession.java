/*
 * Session bean built on SuporteKitSPBean. It forwards activation, passivation, context setting and
 * removal to the superclass, which stores the context.
 */
package br.com.meldaria.mgecomercial.model.centrais.cac;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

public class SuporteKitSPSession extends SuporteKitSPBean implements SessionBean {

	public void ejbActivate() throws EJBException, RemoteException {
		super.ejbActivate();
	}

	public void ejbPassivate() throws EJBException, RemoteException {
		super.ejbPassivate();
	}

	public void setSessionContext(SessionContext ctx) throws EJBException, RemoteException {
		super.setSessionContext(ctx);
	}

	public void unsetSessionContext() {
	}

	public void ejbRemove() throws EJBException, RemoteException {
		super.ejbRemove();
	}

	/**
	 * No creation setup is needed, and unsetSessionContext above also does nothing.
	 */
	public void ejbCreate() throws CreateException {
		
	}

	
	
}

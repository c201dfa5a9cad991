/*
 * Session bean built on CAFSPBean. It forwards activation, passivation, context setting and
 * removal unchanged to the superclass.
 */
package br.com.meldaria.mgecomercial.model.centrais.caf;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

public class CAFSPSession extends CAFSPBean implements SessionBean {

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
	 * Creation does no work here, and unsetSessionContext above is likewise empty.
	 */
	public void ejbCreate() throws CreateException {
		
	}

	
	
}

/*
 * Concrete session bean backing CACSP. The four container callbacks pass straight to CACSPBean,
 * while unsetSessionContext and the no-argument ejbCreate the container calls are empty, so
 * creating an instance adds no setup of its own.
 */
package br.com.meldaria.mgecomercial.model.centrais.cac;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

public class CACSPSession extends CACSPBean implements SessionBean {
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

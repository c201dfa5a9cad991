// Stands in for the platform's br.com.meldaria.modelcore.util.BaseSPBean: the base of the service-provider session beans.
package br.com.meldaria.modelcore.util;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

public class BaseSPBean implements SessionBean {
	private static final long serialVersionUID = 1L;

	protected SessionContext context;

	public void setSessionContext(SessionContext ctx) throws EJBException, RemoteException {
		this.context = ctx;
	}

	public void ejbCreate() throws CreateException {
	}

	public void ejbActivate() throws EJBException, RemoteException {
	}

	public void ejbPassivate() throws EJBException, RemoteException {
	}

	public void ejbRemove() throws EJBException, RemoteException {
	}
}

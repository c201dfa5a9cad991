/*
 * EJB session subclass whose lifecycle callbacks only delegate to CalculoMediaBcIcmsStSPBean,
 * adding an empty ejbCreate and unsetSessionContext.
 */
package br.com.meldaria.mgecomercial.model.facades;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

public class CalculoMediaBcIcmsStSPSession extends CalculoMediaBcIcmsStSPBean implements SessionBean {

	@Override
	public void ejbActivate() throws EJBException, RemoteException {
		super.ejbActivate();
	}

	@Override
	public void ejbPassivate() throws EJBException, RemoteException {
		super.ejbPassivate();
	}

	@Override
	public void setSessionContext(SessionContext ctx) throws EJBException, RemoteException {
		super.setSessionContext(ctx);
	}
	
	/**
	 * Does nothing, so the context stored by setSessionContext stays in place.
	 */
	public void unsetSessionContext() {
		
	}

	@Override
	public void ejbRemove() throws EJBException, RemoteException {
		super.ejbRemove();
	}

	/**
	 * Empty, so creation performs no setup beyond construction.
	 */
	public void ejbCreate() throws CreateException {
	}

}

/*
 * Container-facing session bean for the flex balance service. It inherits every business method
 * from AjustedeSaldoFlexdeVendedoresSPBean and forwards lifecycle callbacks, so the context needed
 * for rollback is still stored.
 */
package br.com.meldaria.mgecomercial.model.facades;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

public class AjustedeSaldoFlexdeVendedoresSPSession extends AjustedeSaldoFlexdeVendedoresSPBean implements SessionBean {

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

	public void unsetSessionContext() {
	}

	@Override
	public void ejbRemove() throws EJBException, RemoteException {
		super.ejbRemove();
	}

	/**
	 * Nothing to initialise; the parent keeps only the session context.
	 */
	public void ejbCreate() throws CreateException {
	}

}

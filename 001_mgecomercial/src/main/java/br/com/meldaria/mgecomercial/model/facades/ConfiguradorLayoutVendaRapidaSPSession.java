/*
 * Session class that forwards ejbActivate, ejbPassivate, setSessionContext and ejbRemove to
 * ConfiguradorLayoutVendaRapidaSPBean. Forwarding setSessionContext gives the parent the context
 * its rollback path uses.
 */
package br.com.meldaria.mgecomercial.model.facades;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

public class ConfiguradorLayoutVendaRapidaSPSession extends ConfiguradorLayoutVendaRapidaSPBean implements SessionBean {

	public void ejbActivate() throws EJBException, RemoteException {
		super.ejbActivate();
	}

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
	 * Nothing is initialized at creation; the parent's only field is filled by setSessionContext.
	 */
	public void ejbCreate() throws CreateException {
	}

}

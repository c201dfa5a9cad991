/*
 * Session class that forwards each EJB lifecycle callback it overrides to ConfiguracaoMDeSPBean,
 * so the parent receives the SessionContext; ejbCreate and unsetSessionContext do nothing.
 */
package br.com.meldaria.mgecomercial.model.facades;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

public class ConfiguracaoMDeSPSession extends ConfiguracaoMDeSPBean implements SessionBean {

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
	 * Creation needs no setup here, since the parent's only field is filled by setSessionContext.
	 */
	public void ejbCreate() throws CreateException {
	}

}

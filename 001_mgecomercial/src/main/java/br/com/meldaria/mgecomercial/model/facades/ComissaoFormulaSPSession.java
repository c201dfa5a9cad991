/*
 * EJB session class that only passes the activate, passivate, remove and context callbacks up to
 * ComissaoFormulaSPBean; its own ejbCreate and unsetSessionContext are empty, so the service
 * methods and the stored context all come from the parent.
 */
package br.com.meldaria.mgecomercial.model.facades;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

public class ComissaoFormulaSPSession extends ComissaoFormulaSPBean implements SessionBean {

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

	public void ejbCreate() throws CreateException {
	}

}

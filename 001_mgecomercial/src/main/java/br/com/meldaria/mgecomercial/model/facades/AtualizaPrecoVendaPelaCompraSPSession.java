/*
 * Concrete session class whose lifecycle callbacks delegate to the bean superclass; ejbCreate and
 * unsetSessionContext do nothing.
 */
package br.com.meldaria.mgecomercial.model.facades;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

public class AtualizaPrecoVendaPelaCompraSPSession extends AtualizaPrecoVendaPelaCompraSPBean implements SessionBean {

	public void ejbActivate() throws EJBException, RemoteException {
		super.ejbActivate();

	}

	public void ejbPassivate() throws EJBException, RemoteException {
		super.ejbPassivate();

	}

	/**
	 * Passing the context up is required, since confirmarPrecosCalculados calls setRollbackOnly on
	 * the stored context when it fails.
	 */
	public void setSessionContext(SessionContext ctx) throws EJBException, RemoteException {
		super.setSessionContext(ctx);

	}

	public void unsetSessionContext() {
	}

	public void ejbRemove() throws EJBException, RemoteException {
		super.ejbRemove();

	}

	public void ejbCreate() throws CreateException {
	}
}

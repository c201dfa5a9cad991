/*
 * Container-facing session class for the scheduled job: each lifecycle method delegates to the job
 * bean it extends, while ejbCreate and unsetSessionContext do nothing.
 */
package br.com.meldaria.mgecomercial.model.facades;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

public class IntegracaoMOBISJobSession extends IntegracaoMOBISJobBean implements SessionBean {
    public IntegracaoMOBISJobSession() {
    }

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
	 * No state needs creating here; the only field, the inherited context, arrives through
	 * setSessionContext.
	 */
	public void ejbCreate() throws CreateException {
    }
}

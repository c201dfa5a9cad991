/*
 * EJB session bean class whose lifecycle callbacks only delegate to CentralApuracaoSPBean, so the
 * service methods and the stored session context are inherited unchanged. ejbCreate and
 * unsetSessionContext do nothing.
 */
package br.com.meldaria.mgecomercial.model.facades;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

public class CentralApuracaoSPSession extends CentralApuracaoSPBean implements SessionBean {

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

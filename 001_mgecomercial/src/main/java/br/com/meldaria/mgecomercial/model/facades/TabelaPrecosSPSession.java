/*
 * Concrete session bean over TabelaPrecosSPBean. The container callbacks are forwarded to the
 * superclass, so setSessionContext still stores the context the price-table operations need for
 * rollback. ejbCreate and unsetSessionContext are empty.
 */
package br.com.meldaria.mgecomercial.model.facades;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

public class TabelaPrecosSPSession extends TabelaPrecosSPBean implements SessionBean
{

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

	public void unsetSessionContext() {}


	@Override
	public void ejbRemove() throws EJBException, RemoteException {
		super.ejbRemove();
	}


	public void ejbCreate() throws CreateException
	{
	}
}

/*
 * Container-facing subclass whose lifecycle callbacks delegate to RateioDespesaSPBean, while
 * unsetSessionContext and ejbCreate do nothing.
 */
package br.com.meldaria.mgecomercial.model.facades;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

public class RateioDespesaSPSession extends RateioDespesaSPBean implements SessionBean
{

	public void ejbActivate() throws EJBException, RemoteException
	{
		super.ejbActivate();
	}

	public void ejbPassivate() throws EJBException, RemoteException
	{
		super.ejbPassivate();
	}

	public void setSessionContext(SessionContext ctx) throws EJBException, RemoteException
	{
		// Delegating here stores the context the parent's rollback handling depends on.
		super.setSessionContext(ctx);
	}

	public void unsetSessionContext() 
	{
		
	}

	public void ejbRemove() throws EJBException, RemoteException
	{
		super.ejbRemove();
	}

	public void ejbCreate() throws CreateException
	{
	}
}

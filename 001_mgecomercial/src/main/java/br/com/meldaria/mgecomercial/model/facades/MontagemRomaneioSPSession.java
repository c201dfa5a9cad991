/*
 * Session-bean subclass of MontagemRomaneioSPBean whose lifecycle overrides only forward to the
 * superclass. It adds an empty unsetSessionContext and ejbCreate, so all business methods come
 * from the inherited bean.
 */
package br.com.meldaria.mgecomercial.model.facades;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

public class MontagemRomaneioSPSession extends MontagemRomaneioSPBean implements SessionBean
{

	@Override
	public void ejbActivate() throws EJBException, RemoteException
	{
		super.ejbActivate();
	}

	@Override
	public void ejbPassivate() throws EJBException, RemoteException
	{
		super.ejbPassivate();
	}

	@Override
	public void setSessionContext(SessionContext ctx) throws EJBException, RemoteException
	{
		super.setSessionContext(ctx);
	}

	public void unsetSessionContext()
	{
	}

	@Override
	public void ejbRemove() throws EJBException, RemoteException
	{
		super.ejbRemove();
	}

	/**
	 * Has no body, so nothing is initialised when an instance is created.
	 */
	public void ejbCreate() throws CreateException
	{
	}
}

/*
 * Session-bean subclass of MetaSimplificadaSPBean whose activate, passivate, context and remove
 * callbacks only forward to the superclass. It adds an empty unsetSessionContext and a no-argument
 * ejbCreate, so all service behaviour comes from the inherited bean.
 */
package br.com.meldaria.mgecomercial.model.facades;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

public class MetaSimplificadaSPSession extends MetaSimplificadaSPBean implements SessionBean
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

	/**
	 * Has no body, so nothing passed in through setSessionContext is undone here.
	 */
	public void unsetSessionContext()
	{
	}

	@Override
	public void ejbRemove() throws EJBException, RemoteException
	{
		super.ejbRemove();
	}

	/**
	 * Default create method
	 * 
	 * @throws javax.ejb.CreateException
	 *             on error
	 */
	public void ejbCreate() throws CreateException
	{
	}
}

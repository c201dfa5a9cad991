/*
 * Container-facing subclass of AtualizaEstoqueMinMaxSPBean whose lifecycle callbacks delegate to
 * the bean; ejbCreate and unsetSessionContext do nothing.
 */
package br.com.meldaria.mgecomercial.model.facades;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

public class AtualizaEstoqueMinMaxSPSession extends AtualizaEstoqueMinMaxSPBean
	implements SessionBean
{
	public void ejbActivate()
		throws EJBException, RemoteException
	{
		super.ejbActivate();
	}

	public void ejbPassivate()
		throws EJBException, RemoteException
	{
		super.ejbPassivate();
	}

	public void setSessionContext(SessionContext ctx)
		throws EJBException, RemoteException
	{
		// Passing the context up is what lets confirmaAlteracoes mark the transaction
		// rollback-only when an item fails.
		super.setSessionContext(ctx);
	}

	public void unsetSessionContext()
	{
	}

	public void ejbRemove()
		throws EJBException, RemoteException
	{
		super.ejbRemove();
	}

	public void ejbCreate()
		throws CreateException
	{
	}
}

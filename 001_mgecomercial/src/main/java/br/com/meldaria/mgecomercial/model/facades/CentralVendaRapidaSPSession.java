/*
 * Container-facing session bean that adds an empty ejbCreate and unsetSessionContext, and forwards
 * every other lifecycle callback to CentralVendaRapidaSPBean, which supplies all the service
 * methods.
 */
package br.com.meldaria.mgecomercial.model.facades;

public class CentralVendaRapidaSPSession extends CentralVendaRapidaSPBean implements javax.ejb.SessionBean
{
	public CentralVendaRapidaSPSession()
	{}

	public void ejbCreate() throws javax.ejb.CreateException
	{}

	public void ejbActivate() throws javax.ejb.EJBException, java.rmi.RemoteException
	{
		super.ejbActivate();
	}

	public void ejbPassivate() throws javax.ejb.EJBException, java.rmi.RemoteException
	{
		super.ejbPassivate();
	}

	public void setSessionContext(javax.ejb.SessionContext ctx) throws javax.ejb.EJBException, java.rmi.RemoteException
	{
		// Forwarding this call is what stores the context that the parent needs for rollbacks.
		super.setSessionContext(ctx);
	}

	public void ejbRemove() throws javax.ejb.EJBException, java.rmi.RemoteException
	{
		super.ejbRemove();
	}

	public void unsetSessionContext()
	{
		//Sem codigo
	}
}

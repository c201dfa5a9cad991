/*
 * Concrete EJB session bean over EPIFuncaoSPBean: ejbActivate, ejbPassivate, setSessionContext and
 * ejbRemove just delegate to the superclass, while unsetSessionContext and ejbCreate are empty, so
 * creation adds no state of its own.
 */
package br.com.meldaria.mgecomercial.model.facades;

public class EPIFuncaoSPSession extends EPIFuncaoSPBean implements javax.ejb.SessionBean 
{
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
		super.setSessionContext(ctx);
	}
	public void unsetSessionContext() 
	{ 
	}
	public void ejbRemove() throws javax.ejb.EJBException, java.rmi.RemoteException
	{
		super.ejbRemove();
	}
	public void ejbCreate() throws javax.ejb.CreateException
	{
	}
   
}

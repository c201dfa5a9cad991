/*
 * Concrete session bean for the checkout interface. Activation, passivation, context setup and
 * removal pass straight to CheckoutProdutoSPBean, while unsetSessionContext and the no-argument
 * ejbCreate are empty.
 */
package br.com.meldaria.mgecomercial.model.centrais.cac;

import java.rmi.RemoteException;

import javax.ejb.EJBException;

public class CheckoutProdutoSPSession extends CheckoutProdutoSPBean implements javax.ejb.SessionBean{
	
	public void ejbActivate() throws EJBException, RemoteException {
		super.ejbActivate();
	}
	public void ejbPassivate() throws EJBException, RemoteException {
		super.ejbPassivate();
	}
	
	public void setSessionContext(javax.ejb.SessionContext ctx) throws EJBException, RemoteException {
		super.setSessionContext(ctx);
	}
	public void unsetSessionContext() {
	}
	public void ejbRemove() throws EJBException, RemoteException {
		super.ejbRemove();
	}
	public void ejbCreate() throws javax.ejb.CreateException {
	}
}

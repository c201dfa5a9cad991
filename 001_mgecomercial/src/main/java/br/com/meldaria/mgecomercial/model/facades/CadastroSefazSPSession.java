/*
 * Forwards each lifecycle callback (activate, passivate, set context, remove) to
 * CadastroSefazSPBean. ejbCreate and unsetSessionContext do nothing, so all export work happens in
 * the inherited exportarXML.
 */
package br.com.meldaria.mgecomercial.model.facades;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

public class CadastroSefazSPSession extends CadastroSefazSPBean implements SessionBean{

	public void ejbActivate() throws EJBException, RemoteException
	{
		super.ejbActivate();
	}

	public void ejbPassivate() throws EJBException, RemoteException
	{
		super.ejbPassivate();
	}

	public void setSessionContext( SessionContext ctx ) throws EJBException,
			RemoteException
	{
		// The bean keeps this context, though its export path does not read it.
		super.setSessionContext( ctx );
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

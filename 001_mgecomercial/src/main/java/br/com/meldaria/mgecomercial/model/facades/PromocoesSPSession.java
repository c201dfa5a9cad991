package br.com.meldaria.mgecomercial.model.facades;

import javax.ejb.CreateException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

/**
 * Session bean over PromocoesSPBean; every container callback is left empty, so no session context
 * is stored here.
 */
public class PromocoesSPSession extends PromocoesSPBean implements SessionBean
{
	//Métodos obrigatórios para todos os SessionBeans
	public void ejbActivate()
	{
	}

	public void ejbPassivate()
	{
	}

	public void setSessionContext(SessionContext sessionContext)
	{
	}

	public void unsetSessionContext()
	{
	}

	public void ejbRemove()
	{
	}

	public void ejbCreate() throws CreateException
	{
	}
	//Fim dos métodos do bean
}

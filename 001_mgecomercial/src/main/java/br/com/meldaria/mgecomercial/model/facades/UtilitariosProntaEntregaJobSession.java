/*
 * Concrete session bean that inherits all job logic and gives the container empty lifecycle
 * callbacks.
 */
package br.com.meldaria.mgecomercial.model.facades;

import javax.ejb.CreateException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

/*************************************************************************
 * Sessao para o Bean EJB UtilitariosProntaEntregaJobBean
 ***************************************************/
public class UtilitariosProntaEntregaJobSession
	extends    UtilitariosProntaEntregaJobBean
	implements SessionBean {
	
	public void ejbActivate() {}
	public void ejbPassivate() {}
	@Override
	public void setSessionContext(SessionContext sc) {}
	public void unsetSessionContext() {}
	public void ejbRemove() {}
	/**
	 * Needs no setup: the inherited run-tracking fields are static, shared by every instance.
	 */
	public void ejbCreate()
		throws CreateException {}
}

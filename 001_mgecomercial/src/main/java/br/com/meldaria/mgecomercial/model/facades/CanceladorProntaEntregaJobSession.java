/*
 * Concrete session bean for the container. Its lifecycle callbacks are empty, so the work lives in
 * onSchedule and its helpers.
 */
package br.com.meldaria.mgecomercial.model.facades;

import javax.ejb.CreateException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

public class CanceladorProntaEntregaJobSession extends CanceladorProntaEntregaJobBean implements SessionBean {
	
	public void ejbActivate(){}

	public void ejbPassivate(){}

	@Override
	public void setSessionContext(SessionContext ctx) {}

	public void unsetSessionContext(){}
	
	public void ejbRemove() {}

	public void ejbCreate() throws CreateException {}

}

/*
 * Concrete session bean for AgendadorLeadTimeCompraJobBean whose lifecycle callbacks,
 * setSessionContext and ejbCreate all have empty bodies, adding no behaviour of its own.
 */
package br.com.meldaria.mgecomercial.model.facades;

import javax.ejb.CreateException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

public class AgendadorLeadTimeCompraJobBeanSession extends AgendadorLeadTimeCompraJobBean implements SessionBean {
	@Override
	public void ejbActivate() {}

	@Override
	public void ejbPassivate() {}

	@Override
	public void setSessionContext(SessionContext ctx) {}

	public void unsetSessionContext() {}

	@Override
	public void ejbRemove() {}

	public void ejbCreate() throws CreateException {}
}

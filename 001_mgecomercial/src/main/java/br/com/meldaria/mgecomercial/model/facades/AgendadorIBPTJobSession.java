/*
 * Concrete session bean for AgendadorIBPTJobBean that adds only empty EJB lifecycle callbacks and
 * an empty ejbCreate, so it keeps no session context of its own.
 */
package br.com.meldaria.mgecomercial.model.facades;

import javax.ejb.CreateException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

public class AgendadorIBPTJobSession extends AgendadorIBPTJobBean implements SessionBean {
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

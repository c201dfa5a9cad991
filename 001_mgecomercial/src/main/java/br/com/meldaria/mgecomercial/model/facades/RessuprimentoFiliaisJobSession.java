/*
 * Session class for the replenishment job: it inherits onSchedule from RessuprimentoFiliaisJobBean
 * and gives every EJB lifecycle callback an empty body.
 */
package br.com.meldaria.mgecomercial.model.facades;

import javax.ejb.CreateException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

public class RessuprimentoFiliaisJobSession extends RessuprimentoFiliaisJobBean implements SessionBean {

	public void ejbActivate() {
	}

	public void ejbPassivate() {
	}

	public void setSessionContext(SessionContext ctx) {
	}

	public void unsetSessionContext() {
	}

	public void ejbRemove() {
	}

	public void ejbCreate() throws CreateException {
	}
}

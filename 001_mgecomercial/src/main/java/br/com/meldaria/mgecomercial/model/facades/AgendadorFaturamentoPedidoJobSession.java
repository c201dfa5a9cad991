/*
 * EJB session class for the order-billing schedule job; all of its lifecycle callbacks are empty,
 * so its behaviour comes from AgendadorFaturamentoPedidoJobBean.
 */
package br.com.meldaria.mgecomercial.model.facades;

import javax.ejb.CreateException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

public class AgendadorFaturamentoPedidoJobSession extends AgendadorFaturamentoPedidoJobBean implements SessionBean {

	public void ejbActivate() {
	}

	public void ejbPassivate() {
	}

	@Override
	public void setSessionContext(SessionContext ctx) {
	}

	public void unsetSessionContext() {

	}

	public void ejbRemove() {
	}

	public void ejbCreate() throws CreateException {

	}

}

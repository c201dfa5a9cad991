/*
 * EJB session shell whose work all comes from the inherited bean. Every lifecycle callback is
 * empty, including setSessionContext, so the session context it receives is never stored.
 */
package br.com.meldaria.mgecomercial.model.facades;

import javax.ejb.CreateException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

/**
 * SessionBean para o agendador job.<br>
 * A lógica do job fica em AgendadorPedidosNaoPendentesJobBean.
 */
public class AgendadorPedidosNaoPendentesJobSession extends AgendadorPedidosNaoPendentesJobBean implements SessionBean {

	public AgendadorPedidosNaoPendentesJobSession() {
	}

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

/*
 * Container-facing subclass of PedidoOfflineSPBean whose lifecycle callbacks are all empty. Unlike
 * the other session classes, it forwards nothing to its parent, not even the session context.
 */
package br.com.meldaria.mgecomercial.model.facades;

import javax.ejb.CreateException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

/**
 * Session Bean implementation class PedidoOfflineSPSession
 */
public class PedidoOfflineSPSession extends PedidoOfflineSPBean implements SessionBean {

	public PedidoOfflineSPSession() {
		super();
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

package br.com.meldaria.mgecomercial.model.facades.helpper.carrinho;

import java.security.Identity;
import java.security.Principal;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import javax.ejb.EJBHome;
import javax.ejb.EJBLocalHome;
import javax.ejb.EJBLocalObject;
import javax.ejb.EJBObject;
import javax.ejb.SessionContext;
import javax.ejb.TimerService;
import javax.transaction.UserTransaction;
import javax.xml.rpc.handler.MessageContext;

/**
 * The session context that CallableServiceWithTran gives a bean for a call that runs in its own
 * transaction: no container behind it, so a rollback asked of it is only noted (the transaction
 * block undoes the work when the call fails).
 */
public class FakeSessionContext implements SessionContext {

	/**
	 * Only setRollbackOnly sets this and nothing clears it, so once asked, the context reports
	 * rollback for the rest of its life.
	 */
	private boolean rollbackOnly;

	/**
	 * With no container behind it, every container object, home, identity and transaction below is
	 * null, and every role check is false.
	 */
	public EJBLocalObject getEJBLocalObject() {
		return null;
	}

	public EJBObject getEJBObject() {
		return null;
	}

	public MessageContext getMessageContext() {
		return null;
	}

	public <T> T getBusinessObject(Class<T> businessInterface) {
		return null;
	}

	public Class getInvokedBusinessInterface() {
		return null;
	}

	public boolean wasCancelCalled() {
		return false;
	}

	public EJBHome getEJBHome() {
		return null;
	}

	public EJBLocalHome getEJBLocalHome() {
		return null;
	}

	/**
	 * A new empty Properties on each call, so nothing put into it is kept.
	 */
	public Properties getEnvironment() {
		return new Properties();
	}

	public Identity getCallerIdentity() {
		return null;
	}

	public Principal getCallerPrincipal() {
		return null;
	}

	public boolean isCallerInRole(Identity role) {
		return false;
	}

	public boolean isCallerInRole(String roleName) {
		return false;
	}

	public UserTransaction getUserTransaction() {
		return null;
	}

	public void setRollbackOnly() {
		rollbackOnly = true;
	}

	public boolean getRollbackOnly() {
		return rollbackOnly;
	}

	public TimerService getTimerService() {
		return null;
	}

	public Object lookup(String name) {
		return null;
	}

	/**
	 * A new empty map on each call, so context data put into it is never seen again.
	 */
	public Map<String, Object> getContextData() {
		return new HashMap<String, Object>();
	}

}

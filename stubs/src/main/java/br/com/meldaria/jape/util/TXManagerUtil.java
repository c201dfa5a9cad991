// Stands in for the platform's br.com.meldaria.jape.util.TXManagerUtil: the container's transaction manager (plain stand-in: the host owns the transaction).
package br.com.meldaria.jape.util;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import javax.transaction.TransactionManager;

public final class TXManagerUtil {
	private TXManagerUtil() {
	}

	/** A manager whose calls change nothing: the host commits or rolls back the call's one transaction. */
	public static TransactionManager lookup() {
		return (TransactionManager) Proxy.newProxyInstance(TransactionManager.class.getClassLoader(), new Class<?>[] { TransactionManager.class },
				new InvocationHandler() {
					public Object invoke(Object proxy, Method m, Object[] args) {
						if (m.getReturnType() == javax.transaction.Transaction.class) {
							// the current transaction: its commit and rollback change nothing either
							return Proxy.newProxyInstance(javax.transaction.Transaction.class.getClassLoader(), new Class<?>[] { javax.transaction.Transaction.class }, this);
						}
						// Unlike JTA, begin and commit do nothing; getStatus gives 0
						// (STATUS_ACTIVE).
						return m.getReturnType() == int.class ? Integer.valueOf(0) : m.getReturnType() == boolean.class ? Boolean.FALSE : null;
					}
				});
	}
}

// Stands in for the platform's br.com.meldaria.jape.core.JapeSession: the data layer's session of the current thread, with its properties and transaction blocks.
package br.com.meldaria.jape.core;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

/**
 * Sessions nest on a thread; their properties live until the outermost one closes. Transaction
 * blocks run in the service call's transaction, which the host commits or rolls back.
 */
public class JapeSession {
	public static final int LOW_PRIORITY = 1;

	private static final ThreadLocal<JapeSession> CURRENT = new ThreadLocal<JapeSession>();

	private final Map<String, Object> properties = new HashMap<String, Object>();
	private final java.util.List<Runnable> closeListeners = new java.util.ArrayList<Runnable>();
	private int depth;

	/** What to run when the outermost session closes. */
	public void addCloseListener(Runnable listener) {
		closeListeners.add(listener);
	}

	public interface TXBlock {
		void doWithTx() throws Exception;
	}

	public abstract static class TXBlockRedoable implements TXBlock {
	}

	public static class CanceledTransactionException extends Exception {
		private static final long serialVersionUID = 1L;

		public CanceledTransactionException() {
		}

		public CanceledTransactionException(String message) {
			super(message);
		}
	}

	public static class SessionHandle {
		/** A block that ends in CanceledTransactionException is undone, and the call goes on. */
		public void execWithTX(TXBlock block) throws Exception {
			java.sql.Connection conn = ConnectionProvider.getConnection();
			java.sql.Savepoint savepoint = conn.setSavepoint();
			try {
				block.doWithTx();
			} catch (CanceledTransactionException e) {
				conn.rollback(savepoint);
			} catch (Exception e) {
				// A block that fails is undone, as its own transaction would be, and its failure goes on.
				conn.rollback(savepoint);
				throw e;
			}
		}

		/** A simulated transaction: the block runs, and what it wrote is undone when it ends. */
		public void execWithFakeTX(TXBlock block) throws Exception {
			java.sql.Connection conn = ConnectionProvider.getConnection();
			java.sql.Savepoint savepoint = conn.setSavepoint();
			try {
				block.doWithTx();
			} finally {
				conn.rollback(savepoint);
			}
		}

		public void setFindersMaxRows(int maxRows) {
		}

		public void setReuseJDBCConnection(boolean reuse) {
		}

		public void setCanTimeout(boolean canTimeout) {
		}

		public void setPriorityLevel(int level) {
		}

		public void ignoreAllFinderListeners() {
			// No finder listener is registered here.
		}

		/** What to run before a transaction is redone; the host never redoes one. */
		public void setTxBeforeRedoAction(Runnable action) {
		}

		/** As execWithTX. */
		public void execEnsuringTX(TXBlock block) throws Exception {
		execWithTX(block);
		}

		/** A transaction within the call's: a savepoint that rollback returns to; commit keeps the work for the call's own commit. */
		public javax.transaction.Transaction beginTransaction() throws Exception {
		final java.sql.Connection conn = ConnectionProvider.getConnection();
		final java.sql.Savepoint savepoint = conn.setSavepoint();
		return (javax.transaction.Transaction) java.lang.reflect.Proxy.newProxyInstance(javax.transaction.Transaction.class.getClassLoader(), new Class<?>[] { javax.transaction.Transaction.class },
		new java.lang.reflect.InvocationHandler() {
		// Unlike a JTA transaction, commit, setRollbackOnly and registerSynchronization do nothing
		// here, so no synchronization ever runs. getStatus stays STATUS_ACTIVE even after commit
		// or rollback, and enlistResource and delistResource always answer false.
		public Object invoke(Object proxy, java.lang.reflect.Method m, Object[] args) throws Throwable {
		if ("rollback".equals(m.getName())) {
		conn.rollback(savepoint);
		} else if ("getStatus".equals(m.getName())) {
		return javax.transaction.Status.STATUS_ACTIVE;
		} else if (m.getReturnType() == boolean.class) {
		return Boolean.FALSE;
		}
		return null;
		}
		});
		}
	}

	private static JapeSession current() {
		JapeSession session = CURRENT.get();
		if (session == null) {
			session = new JapeSession();
			CURRENT.set(session);
		}
		return session;
	}

	public static SessionHandle open() {
		current().depth++;
		return new SessionHandle();
	}

	public static void close(SessionHandle handle) {
		if (handle == null) {
			return;
		}
		JapeSession session = CURRENT.get();
		if (session != null && --session.depth <= 0) {
			CURRENT.remove();
			for (Runnable listener : session.closeListeners) {
				listener.run();
			}
		}
	}

	public static boolean hasCurrentSession() {
		JapeSession session = CURRENT.get();
		return session != null && session.depth > 0;
	}

	public static void putProperty(String name, Object value) {
		current().properties.put(name, value);
	}

	public static Object getProperty(String name) {
		return current().properties.get(name);
	}

	public static Map<String, Object> getProperties() {
		return current().properties;
	}

	public static String getPropertyAsString(String name) {
		Object value = getProperty(name);
		return value == null ? null : value.toString();
	}

	public static BigDecimal getPropertyAsBigDecimal(String name) {
		return br.com.meldaria.jape.vo.DynamicVOPojo.toBigDecimal(getProperty(name));
	}

	public static boolean getPropertyAsBoolean(String name, boolean defaultValue) {
		Object value = getProperty(name);
		if (value == null) {
			return defaultValue;
		}
		return value instanceof Boolean ? (Boolean) value : "true".equalsIgnoreCase(value.toString()) || "S".equalsIgnoreCase(value.toString());
	}

	public static Object getProperty(String name, Object defaultValue) {
		Object value = getProperty(name);
		return value == null ? defaultValue : value;
	}

	public static BigDecimal getRequiredPropertyAsBigDecimal(String name) throws Exception {
		BigDecimal value = getPropertyAsBigDecimal(name);
		if (value == null) {
			throw new IllegalStateException("Propriedade de sessão não informada: " + name);
		}
		return value;
	}

	/** The thread's session. */
	public static JapeSession getCurrentSession() {
		return current();
	}

	/** A property of the session's transaction. */
	public Object getTxProperty(String name) {
		return properties.get(name);
	}

	/** The outermost handle of the session: its settings reach the whole session. */
	public SessionHandle getTopMostHandle() {
		return new SessionHandle();
	}

	/** A body that runs in a transaction of its own and answers a value. */
	public interface NewTXBody {
		Object run() throws Exception;
	}

	/** Runs the body and then undoes what it wrote (a simulation): only its answer is kept. */
	public static Object execWithAutonomousFakeTX(NewTXBody body) throws Exception {
		java.sql.Connection conn = ConnectionProvider.getConnection();
		java.sql.Savepoint savepoint = conn.setSavepoint();
		try {
			return body.run();
		} finally {
			conn.rollback(savepoint);
		}
	}

	/** What a session is opened with: the global id of the process that it belongs to. */
	public static class OpenProperties {
		private String globalID;

		public void setGlobalID(String globalID) {
			this.globalID = globalID;
		}
	}

	public static SessionHandle open(OpenProperties properties) {
		return open();
	}
}

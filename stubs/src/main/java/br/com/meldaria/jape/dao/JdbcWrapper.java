// Stands in for the platform's br.com.meldaria.jape.dao.JdbcWrapper: the JDBC connection of the current session.
package br.com.meldaria.jape.dao;

import br.com.meldaria.jape.core.ConnectionProvider;
import br.com.meldaria.jape.core.SqlDialect;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

public class JdbcWrapper {
	/** 0 is the Oracle dialect, whose SQL H2 runs in Oracle mode. */
	public static final int ORACLE_DIALECT = 0;

	private int maxRows;
	private int queryTimeout;

	public void openSession() throws SQLException {
		ConnectionProvider.getConnection();
	}

	public void closeSession() {
		// The connection belongs to the service call; the host ends it.
	}

	public static void closeSession(JdbcWrapper jdbc) {
		if (jdbc != null) {
			jdbc.closeSession();
		}
	}

	/** The call's connection; its procedure calls take parameters by name too (see namedCall). */
	public Connection getConnection() throws SQLException {
		final Connection conn = ConnectionProvider.getConnection();
		return (Connection) Proxy.newProxyInstance(Connection.class.getClassLoader(), new Class<?>[] { Connection.class }, new InvocationHandler() {
			public Object invoke(Object proxy, Method m, Object[] args) throws Throwable {
				Object result = delegate(conn, m, args);
				return "prepareCall".equals(m.getName()) ? namedCall((CallableStatement) result) : result;
			}
		});
	}

	public PreparedStatement getPreparedStatement(String sql) throws SQLException {
		PreparedStatement ps = getConnection().prepareStatement(SqlDialect.translate(sql));
		if (maxRows > 0) {
			ps.setMaxRows(maxRows);
		}
		if (queryTimeout > 0) {
			ps.setQueryTimeout(queryTimeout);
		}
		return ps;
	}

	public PreparedStatement getPreparedStatementForSearch(String sql) throws SQLException {
		return getPreparedStatement(sql);
	}

	public void setMaxRows(int maxRows) {
		this.maxRows = maxRows;
	}

	public void setQueryTimeout(int seconds) {
		this.queryTimeout = seconds;
	}

	public void setTranslateMacros(boolean translate) {
		// Macros are always translated.
	}

	public int getDialect() {
		return ORACLE_DIALECT;
	}

	public boolean isOracle() {
		return true;
	}

	public boolean isSQLServer() {
		return false;
	}

	private static Object delegate(Object target, Method m, Object[] args) throws Throwable {
		try {
			return m.invoke(target, args);
		} catch (InvocationTargetException e) {
			throw e.getCause();
		}
	}

	/**
	 * H2 names a call's parameters P1, P2...: a parameter set by another name takes the next place
	 * in the order the names are first used, which is the order the procedure declares them. H2
	 * has no OUT parameters: one registered is passed as NULL, and is read from the column of the
	 * same place of the row that the procedure returns.
	 */
	private static CallableStatement namedCall(final CallableStatement call) {
		final Map<String, Integer> places = new HashMap<String, Integer>();
		final Map<Integer, Integer> outs = new HashMap<Integer, Integer>();
		return (CallableStatement) Proxy.newProxyInstance(CallableStatement.class.getClassLoader(), new Class<?>[] { CallableStatement.class }, new InvocationHandler() {
			public Object invoke(Object proxy, Method m, Object[] args) throws Throwable {
				Method byPlace = null;
				if (args != null && args.length > 0 && m.getParameterTypes()[0] == String.class) {
					Class<?>[] types = m.getParameterTypes().clone();
					types[0] = int.class;
					try {
						byPlace = CallableStatement.class.getMethod(m.getName(), types);
					} catch (NoSuchMethodException e) {
						// not a parameter's setter or getter (setCursorName, execute...)
					}
				}
				if (byPlace != null) {
					String name = ((String) args[0]).toUpperCase();
					if (!places.containsKey(name)) {
						places.put(name, places.size() + 1);
					}
					Object[] positional = args.clone();
					positional[0] = places.get(name);
					m = byPlace;
					args = positional;
				}
				if ("registerOutParameter".equals(m.getName())) {
					outs.put((Integer) args[0], (Integer) args[1]);
				} else if (m.getName().startsWith("execute") && (args == null || args.length == 0)) {
					for (Map.Entry<Integer, Integer> out : outs.entrySet()) {
						call.setNull(out.getKey(), out.getValue());
					}
				}
				return delegate(call, m, args);
			}
		});
	}

	/** A statement whose result set has the given type and concurrency. */
	public PreparedStatement getPreparedStatement(String sql, int resultSetType, int resultSetConcurrency) throws SQLException {
		return getConnection().prepareStatement(SqlDialect.translate(sql), resultSetType, resultSetConcurrency);
	}
}

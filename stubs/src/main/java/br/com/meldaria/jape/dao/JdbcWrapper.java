// Stands in for the platform's br.com.meldaria.jape.dao.JdbcWrapper: the JDBC connection of the current session.
package br.com.meldaria.jape.dao;

import br.com.meldaria.jape.core.ConnectionProvider;
import br.com.meldaria.jape.core.SqlDialect;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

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

	public Connection getConnection() throws SQLException {
		return ConnectionProvider.getConnection();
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
}

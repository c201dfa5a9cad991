// Stands in for the platform's br.com.meldaria.jape.sql.NativeSql: SQL text with named (:NAME) and positional (?) parameters, run over JDBC.
package br.com.meldaria.jape.sql;

import br.com.meldaria.jape.core.ConnectionProvider;
import br.com.meldaria.jape.core.EntityStore;
import br.com.meldaria.jape.core.SqlDialect;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Blocks of a loaded .sql file can be switched by name: removeSQLComment("X") turns the comment
 * "/*X text*&#47;" (or "/*X text X*&#47;") into its text, and replaceSQLComment("X", text) puts text in place of "/*X*&#47;".
 */
public class NativeSql {
	private final JdbcWrapper jdbc;
	private StringBuffer sqlBuf = new StringBuffer();
	private final Map<String, Object> namedParameters = new HashMap<String, Object>();
	private final List<Object> parameters = new ArrayList<Object>();
	private final List<PreparedStatement> statements = new ArrayList<PreparedStatement>();
	private int maxRows;

	public NativeSql(JdbcWrapper jdbc) {
		this.jdbc = jdbc;
	}

	public NativeSql(JdbcWrapper jdbc, Class<?> base, String resource) throws Exception {
		this(jdbc);
		loadSql(base, resource);
	}

	public NativeSql appendSql(String sql) {
		sqlBuf.append(sql);
		return this;
	}

	public StringBuffer getSqlBuf() {
		return sqlBuf;
	}

	public void resetSqlBuf() {
		sqlBuf = new StringBuffer();
	}

	public void loadSql(Class<?> base, String resource) throws Exception {
		sqlBuf.append(loadSQLFromResource(base, resource));
	}

	public static String loadSQLFromResource(Class<?> base, String resource) throws IOException {
		InputStream in = base.getResourceAsStream(resource);
		if (in == null) {
			throw new IOException("Recurso SQL não encontrado: " + resource + " (" + base.getPackage().getName() + ")");
		}
		try {
			java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
			byte[] buf = new byte[8192];
			for (int n; (n = in.read(buf)) > 0;) {
				out.write(buf, 0, n);
			}
			return new String(out.toByteArray(), StandardCharsets.UTF_8);
		} finally {
			in.close();
		}
	}

	public void removeSQLComment(String name) {
		String open = "/*" + name;
		int start;
		while ((start = sqlBuf.indexOf(open)) >= 0) {
			int end = sqlBuf.indexOf("*/", start);
			if (end < 0) {
				break;
			}
			String text = sqlBuf.substring(start + open.length(), end);
			java.util.regex.Matcher closing = java.util.regex.Pattern.compile("(?s)(.*\\s)" + java.util.regex.Pattern.quote(name) + "\\s*").matcher(text);
			sqlBuf.replace(start, end + 2, " " + (closing.matches() ? closing.group(1) : text) + " ");
		}
	}

	public void replaceSQLComment(String name, String text) {
		String comment = "/*" + name + "*/";
		int start;
		while ((start = sqlBuf.indexOf(comment)) >= 0) {
			sqlBuf.replace(start, start + comment.length(), text == null ? "" : text);
		}
	}

	public void setNamedParameter(String name, Object value) {
		namedParameters.put(name.toUpperCase(), value);
	}

	public void addParameter(Object value) {
		parameters.add(value);
	}

	public void cleanParameters() {
		namedParameters.clear();
		parameters.clear();
	}

	public void setReuseStatements(boolean reuse) {
		// Every execution prepares its statement anew; they are all closed by releaseResources.
	}

	public void setMaxRows(int maxRows) {
		this.maxRows = maxRows;
	}

	private PreparedStatement prepare() throws SQLException {
		List<String> names = new ArrayList<String>();
		String sql = SqlDialect.parseNamed(SqlDialect.translate(sqlBuf.toString()), names);
		PreparedStatement ps = (jdbc != null ? jdbc.getConnection() : ConnectionProvider.getConnection()).prepareStatement(sql);
		statements.add(ps);
		int positional = 0;
		for (int i = 0; i < names.size(); i++) {
			Object value;
			String name = names.get(i);
			if (name == null) {
				value = positional < parameters.size() ? parameters.get(positional) : null;
				positional++;
			} else if (namedParameters.containsKey(name.toUpperCase())) {
				value = namedParameters.get(name.toUpperCase());
			} else {
				throw new SQLException("Parâmetro não informado: " + name);
			}
			ps.setObject(i + 1, EntityStore.bindValue(value));
		}
		if (maxRows > 0) {
			ps.setMaxRows(maxRows);
		}
		return ps;
	}

	public ResultSet executeQuery() throws Exception {
		return prepare().executeQuery();
	}

	public boolean executeUpdate() throws Exception {
		PreparedStatement ps = prepare();
		return ps.executeUpdate() > 0;
	}

	/** Each row of the query as a value object of the entity; keyFields names its key. */
	public java.util.Collection<DynamicVO> asVOCollection(String entity, String keyFields) throws Exception {
		List<DynamicVO> result = new ArrayList<DynamicVO>();
		ResultSet rs = executeQuery();
		try {
			while (rs.next()) {
				result.add(EntityStore.readRow(entity, rs));
			}
		} finally {
			rs.close();
		}
		return result;
	}

	public static void releaseResources(NativeSql sql) {
		if (sql == null) {
			return;
		}
		for (PreparedStatement ps : sql.statements) {
			try {
				ps.close();
			} catch (SQLException e) {
				// closing is best effort
			}
		}
		sql.statements.clear();
	}

	public static Object getColumnValue(String expression, String table, String where, Object[] params, JdbcWrapper jdbc) throws Exception {
		NativeSql sql = new NativeSql(jdbc);
		try {
			sql.appendSql("SELECT " + expression + " FROM " + table + (where == null ? "" : " WHERE " + where));
			if (params != null) {
				for (Object p : params) {
					sql.addParameter(p);
				}
			}
			sql.setMaxRows(1);
			ResultSet rs = sql.executeQuery();
			return rs.next() ? EntityStore.readValue(rs.getObject(1)) : null;
		} finally {
			releaseResources(sql);
		}
	}

	public static Object getColumnValue(String expression, String table, String where, Object... params) throws Exception {
		return getColumnValue(expression, table, where, params, EntityFacadeFactory.getDWFFacade().getJdbcWrapper());
	}

	public static String getString(String expression, String table, String where, Object[] params, JdbcWrapper jdbc) throws Exception {
		Object value = getColumnValue(expression, table, where, params, jdbc);
		return value == null ? null : br.com.meldaria.jape.vo.DynamicVOPojo.toStringValue(value);
	}

	public static String getString(String expression, String table, String where, Object... params) throws Exception {
		return getString(expression, table, where, params, EntityFacadeFactory.getDWFFacade().getJdbcWrapper());
	}

	public static BigDecimal getBigDecimal(String expression, String table, String where, Object[] params, JdbcWrapper jdbc) throws Exception {
		return br.com.meldaria.jape.vo.DynamicVOPojo.toBigDecimal(getColumnValue(expression, table, where, params, jdbc));
	}

	public static BigDecimal getBigDecimal(String expression, String table, String where, Object... params) throws Exception {
		return getBigDecimal(expression, table, where, params, EntityFacadeFactory.getDWFFacade().getJdbcWrapper());
	}

	public static Timestamp getTimestamp(String expression, String table, String where, Object... params) throws Exception {
		return br.com.meldaria.jape.vo.DynamicVOPojo.toTimestamp(getColumnValue(expression, table, where, params, EntityFacadeFactory.getDWFFacade().getJdbcWrapper()));
	}

	/** The session's JDBC wrapper that the query runs on. */
	public JdbcWrapper getConn() {
		return jdbc;
	}

	/** Runs the given SQL text in place of the buffer, the values as its ? parameters in order. */
	public ResultSet executeQuery(String sql, java.util.List<?> values) throws Exception {
		resetSqlBuf();
		appendSql(sql);
		addParameter(values);
		return executeQuery();
	}

	/** Runs the given SQL text in place of the buffer. */
	public ResultSet executeQuery(String sql) throws Exception {
		resetSqlBuf();
		appendSql(sql);
		return executeQuery();
	}

	public boolean executeUpdate(String sql) throws Exception {
		resetSqlBuf();
		appendSql(sql);
		return executeUpdate();
	}

	/** Each of the values, in order, as the next positional parameter. */
	public void addParameter(java.util.Collection<?> values) {
		parameters.addAll(values);
	}

	// ---- blocks dropped, batches

	private PreparedStatement batch;
	private final List<String> batchNames = new ArrayList<String>();
	private int batchSize;
	private int batchPending;

	/** Drops the comment "/*NAME text*&#47;" with its text. */
	public void removeSQLBlock(String name) {
		String open = "/*" + name;
		int start;
		while ((start = sqlBuf.indexOf(open)) >= 0) {
			int end = sqlBuf.indexOf("*/", start);
			if (end < 0) {
				break;
			}
			sqlBuf.replace(start, end + 2, " ");
		}
	}

	public void setBatchUpdateSize(int size) {
		this.batchSize = size;
	}

	/** Adds a row with the current parameters; the rows go when batchUpdateSize of them wait. */
	public void addBatch() throws Exception {
		if (batch == null) {
			String sql = SqlDialect.parseNamed(SqlDialect.translate(sqlBuf.toString()), batchNames);
			batch = (jdbc != null ? jdbc.getConnection() : ConnectionProvider.getConnection()).prepareStatement(sql);
			statements.add(batch);
		}
		int positional = 0;
		for (int i = 0; i < batchNames.size(); i++) {
			String name = batchNames.get(i);
			Object value;
			if (name == null) {
				value = positional < parameters.size() ? parameters.get(positional) : null;
				positional++;
			} else if (namedParameters.containsKey(name.toUpperCase())) {
				value = namedParameters.get(name.toUpperCase());
			} else {
				throw new SQLException("Parâmetro não informado: " + name);
			}
			batch.setObject(i + 1, EntityStore.bindValue(value));
		}
		batch.addBatch();
		if (++batchPending >= batchSize && batchSize > 0) {
			flushBatchTail();
		}
	}

	/** Sends the rows still waiting in the batch. */
	public void flushBatchTail() throws Exception {
		if (batch != null && batchPending > 0) {
			batch.executeBatch();
			batchPending = 0;
		}
	}

	/** Rows the driver fetches at a time: a hint that H2 may take or leave. */
	public void setFetchSize(int rows) {
		this.fetchSize = rows;
	}

	private int fetchSize;

	/** The platform caches the prepared statement under this id; each query here is prepared anew. */
	public void setIdStatementFromCache(String id) {
	}

	/** Runs the given SQL text in place of the buffer's. */
	public ResultSet executeQuery(StringBuffer sql) throws Exception {
		return executeQuery(sql.toString());
	}

	/** The SQL text as it stands. */
	public String toString() {
		return sqlBuf.toString();
	}
}

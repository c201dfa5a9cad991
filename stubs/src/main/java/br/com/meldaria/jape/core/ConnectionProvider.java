// Stand-in support, no platform class of its own: the host's data source, an H2 database reached through JDBC.
package br.com.meldaria.jape.core;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.HashSet;
import java.util.Set;

import org.h2.tools.RunScript;

/**
 * One connection a thread, in a transaction that the host commits or rolls back when the service
 * call ends. The URL comes from the system property mge.db.url; the first connection to a URL
 * applies h2-functions.sql (what H2 lacks of the Oracle dialect) and schema.sql.
 */
public final class ConnectionProvider {
	public static final String URL_PROPERTY = "mge.db.url";
	public static final String DEFAULT_URL = "jdbc:h2:file:./data/mgecomercial;MODE=Oracle;DEFAULT_NULL_ORDERING=HIGH";

	private static final ThreadLocal<Connection> CURRENT = new ThreadLocal<Connection>();
	private static final Set<String> PREPARED = new HashSet<String>();

	private ConnectionProvider() {
	}

	public static String getUrl() {
		return System.getProperty(URL_PROPERTY, DEFAULT_URL);
	}

	public static Connection getConnection() throws SQLException {
		Connection conn = CURRENT.get();
		if (conn == null || conn.isClosed()) {
			conn = open();
			CURRENT.set(conn);
		}
		return conn;
	}

	private static Connection open() throws SQLException {
		String url = getUrl();
		Connection conn = DriverManager.getConnection(url, "sa", "");
		synchronized (PREPARED) {
			if (PREPARED.add(url)) {
				runScript(conn, "/h2-functions.sql");
				runScript(conn, "/schema.sql");
			}
		}
		conn.setAutoCommit(false);
		return conn;
	}

	private static void runScript(Connection conn, String resource) throws SQLException {
		InputStream in = ConnectionProvider.class.getResourceAsStream(resource);
		if (in == null) {
			return;
		}
		try (Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
			RunScript.execute(conn, reader);
		} catch (java.io.IOException e) {
			throw new SQLException(e);
		}
	}

	/** Ends the thread's transaction: commits, or rolls back, and closes the connection. */
	public static void end(boolean commit) throws SQLException {
		Connection conn = CURRENT.get();
		CURRENT.remove();
		if (conn == null || conn.isClosed()) {
			return;
		}
		try {
			if (commit) {
				conn.commit();
			} else {
				conn.rollback();
			}
		} finally {
			conn.close();
		}
	}
}

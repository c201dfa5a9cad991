package br.com.meldaria.ws;

import br.com.meldaria.jape.core.ConnectionProvider;

import com.meldaria.util.XMLUtils;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.jdom.Element;
import org.junit.Before;

/**
 * Runs the jobs as the host does, through ServiceDispatcher, each test on a new in-memory H2
 * database with the schema, filled by the test.
 */
public abstract class HostTestSupport {

	@Before
	public void newDatabase() {
		// A UUID name gives each test its own database. DB_CLOSE_DELAY=-1 keeps its data between
		// the connections that each end() closes. The Oracle mode and null ordering let the
		// queries use ||, TO_CHAR and Oracle's null sorting.
		System.setProperty(ConnectionProvider.URL_PROPERTY, "jdbc:h2:mem:" + UUID.randomUUID() + ";MODE=Oracle;DEFAULT_NULL_ORDERING=HIGH;DB_CLOSE_DELAY=-1");
	}

	/** Runs the statements and commits them. */
	protected void sql(String... statements) throws Exception {
		Connection conn = ConnectionProvider.getConnection();
		try (Statement st = conn.createStatement()) {
			for (String s : statements) {
				st.execute(s);
			}
		}
		// The statements are ended with true, so the data is visible to the call that follows.
		ConnectionProvider.end(true);
	}

	/** The first column of the query's rows, as text. */
	protected List<String> column(String query) throws Exception {
		List<String> values = new ArrayList<String>();
		try (Statement st = ConnectionProvider.getConnection().createStatement(); ResultSet rs = st.executeQuery(query)) {
			while (rs.next()) {
				values.add(rs.getString(1));
			}
		} finally {
			// Done in finally, so the connection is ended even when the query fails.
			ConnectionProvider.end(true);
		}
		return values;
	}

	/** NAME.method with the request body as XML; returns the response body. */
	protected Element call(String target, String requestBody) throws Throwable {
		// A null body is passed as null, for jobs that read no request.
		return ServiceDispatcher.dispatch(target, requestBody == null ? null : XMLUtils.stringToElement(requestBody)).getBodyElement();
	}

	/** The failure's message, or null when the call succeeds. */
	protected String failure(String target, String requestBody) {
		try {
			call(target, requestBody);
			return null;
		} catch (Throwable e) {
			// The root cause's message is returned. A root cause without a message also gives
			// null, the same as success.
			return ServiceDispatcher.rootOf(e).getMessage();
		}
	}
}

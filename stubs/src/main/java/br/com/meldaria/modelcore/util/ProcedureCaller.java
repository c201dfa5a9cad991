// Stands in for the platform's br.com.meldaria.modelcore.util.ProcedureCaller: calls a stored procedure of the database with its input parameters.
package br.com.meldaria.modelcore.util;

import java.sql.Connection;

/** CALL procedure(?, ...) with the inputs in their order, as the data layer's ProcedureCaller makes it. */
public class ProcedureCaller {
	private final br.com.meldaria.jape.util.ProcedureCaller call;

	public ProcedureCaller(String procedure) {
		this.call = new br.com.meldaria.jape.util.ProcedureCaller(procedure);
	}

	public void addInputParameter(Object value) {
		call.addInputParameter(value);
	}

	public void execute(Connection conn) throws Exception {
		call.execute(conn);
	}

	/** The call's time limit in seconds: calls here run without one. */
	public void setTimeout(int seconds) {
	}
}

// Stands in for the platform's br.com.meldaria.modelcore.util.ProcedureCaller: calls a stored procedure of the database with its input parameters.
package br.com.meldaria.modelcore.util;

import br.com.meldaria.jape.core.EntityStore;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;

public class ProcedureCaller {
	private final String procedure;
	private final List<Object> inputs = new ArrayList<Object>();

	public ProcedureCaller(String procedure) {
		this.procedure = procedure;
	}

	public void addInputParameter(Object value) {
		inputs.add(value);
	}

	/** CALL procedure(?, ...) with the inputs in their order. */
	public void execute(Connection conn) throws Exception {
		StringBuilder sql = new StringBuilder("CALL ").append(procedure).append("(");
		for (int i = 0; i < inputs.size(); i++) {
			sql.append(i == 0 ? "?" : ", ?");
		}
		try (CallableStatement cs = conn.prepareCall(sql.append(")").toString())) {
			for (int i = 0; i < inputs.size(); i++) {
				cs.setObject(i + 1, EntityStore.bindValue(inputs.get(i)));
			}
			cs.execute();
		}
	}

	/** The call's time limit in seconds: calls here run without one. */
	public void setTimeout(int seconds) {
	}
}

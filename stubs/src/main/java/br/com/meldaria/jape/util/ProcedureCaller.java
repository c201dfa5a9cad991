// Stands in for the platform's br.com.meldaria.jape.util.ProcedureCaller: calls a stored procedure of the database with its input parameters and reads its output parameters.
package br.com.meldaria.jape.util;

import br.com.meldaria.jape.core.EntityStore;

import java.math.BigDecimal;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

/**
 * CALL procedure(?, ...) with the input parameters in the order they were added (a named database
 * input comes in its turn, by value). H2 has no output parameters: a procedure that has them
 * answers one row whose columns bear their names (or a single value for a single output).
 */
public class ProcedureCaller {
	private static final AtomicLong EXECUTIONS = new AtomicLong(System.currentTimeMillis());

	private final String procedure;
	private final List<Object> inputs = new ArrayList<Object>();
	private final List<String> outputs = new ArrayList<String>();
	private final Map<String, Object> results = new HashMap<String, Object>();
	private BigDecimal executionID;

	public ProcedureCaller(String procedure) {
		this.procedure = procedure;
	}

	/** This call's own number, for a procedure that keys its work by it. */
	public BigDecimal getExecutionID() {
		if (executionID == null) {
			executionID = BigDecimal.valueOf(EXECUTIONS.incrementAndGet());
		}
		return executionID;
	}

	private String executionText;

	/** This call's id, given by the caller (text). */
	public void setExecutionID(String executionID) {
		this.executionText = executionID;
	}

	/** Rows sent per round trip when fed in batch: one call here sends them all. */
	public void setBatchUpdateSize(int size) {
	}

	public void addInputParameter(Object value) {
		inputs.add(value);
	}

	/** A typed, named input (type S text, I number, ...): passed by value in its turn. */
	public void addDBInputParameter(String type, String name, Object value) {
		inputs.add(value);
	}

	public void addOutputParameter(int sqlType, String name) {
		outputs.add(name);
	}

	public void execute(Connection conn) throws Exception {
		StringBuilder sql = new StringBuilder("CALL ").append(procedure).append("(");
		for (int i = 0; i < inputs.size(); i++) {
			sql.append(i == 0 ? "?" : ", ?");
		}
		try (CallableStatement cs = conn.prepareCall(sql.append(")").toString())) {
			for (int i = 0; i < inputs.size(); i++) {
				cs.setObject(i + 1, EntityStore.bindValue(inputs.get(i)));
			}
			if (cs.execute() && !outputs.isEmpty()) {
				try (ResultSet rs = cs.getResultSet()) {
					if (rs.next()) {
						ResultSetMetaData md = rs.getMetaData();
						if (outputs.size() == 1 && md.getColumnCount() == 1) {
							results.put(outputs.get(0).toUpperCase(), rs.getObject(1));
						} else {
							for (int i = 1; i <= md.getColumnCount(); i++) {
								results.put(md.getColumnLabel(i).toUpperCase(), rs.getObject(i));
							}
						}
					}
				}
			}
		}
	}

	public String resultAsString(String name) {
		Object value = results.get(name.toUpperCase());
		return value == null ? null : value.toString();
	}

	public BigDecimal resultAsBigDecimal(String name) {
		Object value = results.get(name.toUpperCase());
		return value == null ? null : value instanceof BigDecimal ? (BigDecimal) value : new BigDecimal(value.toString());
	}
}

// Stands in for the platform's br.com.meldaria.jape.util.ExecParamsCaller: runs a piece of work with a set of execution parameters kept under an execution id.
package br.com.meldaria.jape.util;

import br.com.meldaria.jape.dao.JdbcWrapper;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The parameters are kept for the time the work runs, under the execution id; the database here
 * has no function that reads them back, so they only go with the run.
 */
public class ExecParamsCaller {
	private final String executionID;
	private final Map<String, Object> parameters = new LinkedHashMap<String, Object>();

	public ExecParamsCaller(String executionID) {
		this.executionID = executionID;
	}

	public String getExecutionID() {
		return executionID;
	}

	/** A typed (S text, I number, D date...), named parameter of the run. */
	public void addDBInputParameter(String type, String name, Object value) {
		parameters.put(name, value);
	}

	public void execute(JdbcWrapper jdbc, Runnable work) throws Exception {
		try {
			work.run();
		} finally {
			parameters.clear();
		}
	}
}

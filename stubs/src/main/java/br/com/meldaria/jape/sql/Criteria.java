// Stands in for the platform's br.com.meldaria.jape.sql.Criteria: a where expression built token by token, with its parameters.
package br.com.meldaria.jape.sql;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class Criteria {
	private final StringBuilder expression = new StringBuilder();
	private final List<Object> params = new ArrayList<Object>();

	public void addTokenAnd(String token) {
		expression.append(expression.length() == 0 ? "" : " AND ").append(token);
	}

	public void addTokenAnd(String token, Collection<Object> tokenParams) {
		addTokenAnd(token);
		params.addAll(tokenParams);
	}

	public List<Object> getParams() {
		return params;
	}

	@Override
	public String toString() {
		return expression.toString();
	}
}

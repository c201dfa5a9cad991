// Stands in for the platform's com.meldaria.util.sql.Query: a SELECT built clause by clause, with its ? parameters in order.
package com.meldaria.util.sql;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Renders SELECT items FROM tables WHERE conditions GROUP BY items. Conditions are joined by AND;
 * an expression condition, or a text condition holding a comment or an OR, is put in parentheses.
 */
public class Query {
	private final List<String> select = new ArrayList<String>();
	private final List<String> from = new ArrayList<String>();
	private final List<String> conditions = new ArrayList<String>();
	private final List<String> groupBy = new ArrayList<String>();
	private final List<Object> parametros = new ArrayList<Object>();
	private final Where where = new Where();

	public Query select(String... items) {
		for (String item : items) {
			select.add(item);
		}
		return this;
	}

	public Query select(Expression item) {
		return select(item.toString());
	}

	public Query from(String... tables) {
		for (String table : tables) {
			from.add(table);
		}
		return this;
	}

	public Where where() {
		return where;
	}

	public Where where(String condition) {
		return where.and(condition);
	}

	public Where where(Expression condition) {
		return where.and(condition);
	}

	public Where and(String condition) {
		return where.and(condition);
	}

	public Where and(Expression condition) {
		return where.and(condition);
	}

	public Query groupBy(String item) {
		groupBy.add(item);
		return this;
	}

	public Query groupBy(Expression item) {
		return groupBy(item.toString());
	}

	public void addParametro(Object value) {
		parametros.add(value);
	}

	public void addParametros(Collection<?> values) {
		if (values != null) {
			parametros.addAll(values);
		}
	}

	public List<Object> getParametros() {
		return parametros;
	}

	@Override
	public String toString() {
		StringBuilder sql = new StringBuilder("SELECT ").append(join(select));
		if (!from.isEmpty()) {
			sql.append(" FROM ").append(join(from));
		}
		for (int i = 0; i < conditions.size(); i++) {
			sql.append(i == 0 ? " WHERE " : " AND ").append(conditions.get(i));
		}
		if (!groupBy.isEmpty()) {
			sql.append(" GROUP BY ").append(join(groupBy));
		}
		return sql.toString();
	}

	private static String join(List<String> items) {
		StringBuilder text = new StringBuilder();
		for (String item : items) {
			text.append(text.length() == 0 ? "" : ", ").append(item);
		}
		return text.toString();
	}

	/** The WHERE clause of the query. */
	public class Where {
		public Where and(String condition) {
			boolean grouped = condition.contains("/*") || condition.toUpperCase().contains(" OR ");
			conditions.add(grouped ? "(" + condition + ")" : condition);
			return this;
		}

		public Where and(Expression condition) {
			conditions.add("(" + condition + ")");
			return this;
		}

		public Query end() {
			return Query.this;
		}

		@Override
		public String toString() {
			return Query.this.toString();
		}
	}
}

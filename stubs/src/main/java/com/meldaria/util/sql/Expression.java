// Stands in for the platform's com.meldaria.util.sql.Expression: a piece of SQL that composes with operators into a larger one.
package com.meldaria.util.sql;

/** Each operation returns a new expression; the text is the SQL as written. */
public class Expression {
	private final String sql;

	public Expression(String sql) {
		this.sql = sql;
	}

	public Expression as(String alias) {
		return new Expression(this + " AS " + alias);
	}

	public Expression between(String from, String to) {
		return new Expression(this + " BETWEEN " + from + " AND " + to);
	}

	/** this IN (v1, v2, ...). */
	public Expression in(Object... values) {
		StringBuilder list = new StringBuilder();
		for (Object v : values) {
			list.append(list.length() == 0 ? "" : ", ").append(v);
		}
		return new Expression(this + " IN (" + list + ")");
	}

	public Expression equalTo(String value) {
		return new Expression(this + " = (" + value + ")");
	}

	public Expression or(String condition) {
		return new Expression(this + " OR " + condition);
	}

	/** An expression operand is put in parentheses. */
	public Expression or(Expression condition) {
		return new Expression(this + " OR (" + condition + ")");
	}

	public Expression add(Object value) {
		return new Expression(this + " + " + value);
	}

	public Expression multiply(Object value) {
		return new Expression(this + " * " + value);
	}

	public Expression divided(Object value) {
		return new Expression(this + " / " + value);
	}

	@Override
	public String toString() {
		return sql;
	}
}

// Stands in for the platform's com.meldaria.util.sql.QueryBuilder: the entry points of the SQL builder.
package com.meldaria.util.sql;

public final class QueryBuilder {
	private QueryBuilder() {
	}

	public static Query select(String... items) {
		return new Query().select(items);
	}

	public static Query select(Expression item) {
		return new Query().select(item);
	}

	public static Expression exp(String sql) {
		return new Expression(sql);
	}

	public static Expression sum(Object value) {
		return new Expression("SUM(" + value + ")");
	}

	public static Expression max(Object value) {
		return new Expression("MAX(" + value + ")");
	}

	/** The platform's NULLVALUE (NVL) of a value or subquery. */
	public static Expression nullValue(Object value, Object otherwise) {
		return new Expression("NULLVALUE(" + (value instanceof Query ? "(" + value + ")" : value) + ", " + otherwise + ")");
	}

	public static Expression exists(Query query) {
		return new Expression("EXISTS(" + query + ")");
	}

	public static Expression notExists(Query query) {
		return new Expression("NOT(EXISTS(" + query + "))");
	}

	public static Case _case() {
		return new Case();
	}
}

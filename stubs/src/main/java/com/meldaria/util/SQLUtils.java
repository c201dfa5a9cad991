// Stands in for the platform's com.meldaria.util.SQLUtils: helpers that build pieces of SQL.
package com.meldaria.util;

public final class SQLUtils {
	private SQLUtils() {
	}

	/**
	 * "column NOT IN (v1, v2, ...)" for the comma-separated values; numbers go as they are, other
	 * values as quoted literals. Lists of more than 1000 values are split into several NOT INs.
	 */
	public static String buildNOTINClauseByValues(String column, String values) {
		StringBuilder sql = new StringBuilder();
		int count = 0;
		for (String v : values.split(",")) {
			v = v.trim();
			if (v.isEmpty()) {
				continue;
			}
			if (count % 1000 == 0) {
				sql.append(count == 0 ? "" : ") AND ").append(column).append(" NOT IN (");
			} else {
				sql.append(", ");
			}
			sql.append(v.matches("-?\\d+(\\.\\d+)?") ? v : "'" + v.replace("'", "''") + "'");
			count++;
		}
		return count == 0 ? "1 = 1" : sql.append(")").toString();
	}

	/**
	 * "column IN (v1, v2, ...)" for the values; numbers go as they are, other values as quoted
	 * literals. Lists of more than 1000 values are split into several INs joined by OR, in parentheses.
	 */
	public static String buildINClauseByValues(String column, java.util.Collection<?> values) {
		StringBuilder sql = new StringBuilder("(");
		int count = 0;
		for (Object v : values) {
			if (count % 1000 == 0) {
				sql.append(count == 0 ? "" : ") OR ").append(column).append(" IN (");
			} else {
				sql.append(", ");
			}
			String text = String.valueOf(v instanceof java.math.BigDecimal ? ((java.math.BigDecimal) v).toPlainString() : v);
			sql.append(v instanceof Number ? text : "'" + text.replace("'", "''") + "'");
			count++;
		}
		return count == 0 ? "1 = 0" : count > 1000 ? sql.append("))").toString() : sql.append(")").substring(1);
	}

	/** "column IN (?, ?, ...)" with count parameters. */
	public static String buildINClause(String column, int count) {
		StringBuilder sql = new StringBuilder(column).append(" IN (");
		for (int i = 0; i < count; i++) {
			sql.append(i == 0 ? "?" : ", ?");
		}
		return sql.append(")").toString();
	}

	/** The IN clause of the values, split into lists of at most the given size joined by OR. */
	public static String buildINClauseByValues(String column, java.util.Collection<?> values, int maxPorLista, boolean entreParenteses) {
		java.util.List<Object> itens = new java.util.ArrayList<Object>(values);
		StringBuilder sql = new StringBuilder(entreParenteses ? "(" : "");
		for (int i = 0; i < itens.size() || i == 0; i += maxPorLista) {
			java.util.List<Object> lista = itens.subList(Math.min(i, itens.size()), Math.min(itens.size(), i + maxPorLista));
			sql.append(i == 0 ? "" : " OR ").append(column).append(" IN (").append(lista.isEmpty() ? "NULL" : StringUtils.buildCollectionAsString(lista, ", ")).append(")");
		}
		return sql.append(entreParenteses ? ")" : "").toString();
	}

	/** "column IN ('v1', 'v2', ...)", every value a quoted literal; more than 1000 are split into INs joined by OR. */
	public static String buildINClauseByValuesWithQuotes(String column, java.util.Collection<?> values) {
		StringBuilder sql = new StringBuilder("(");
		int count = 0;
		for (Object v : values) {
			sql.append(count % 1000 == 0 ? (count == 0 ? "" : ") OR ") + column + " IN (" : ", ");
			String text = String.valueOf(v instanceof java.math.BigDecimal ? ((java.math.BigDecimal) v).toPlainString() : v);
			sql.append("'").append(text.replace("'", "''")).append("'");
			count++;
		}
		return count == 0 ? "1 = 0" : sql.append("))").toString();
	}
}

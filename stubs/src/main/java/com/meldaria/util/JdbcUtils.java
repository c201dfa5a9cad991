// Stands in for the platform's com.meldaria.util.JdbcUtils: closing JDBC resources quietly.
package com.meldaria.util;

import java.sql.ResultSet;
import java.sql.Statement;

public final class JdbcUtils {
	private JdbcUtils() {
	}

	public static void closeResultSet(ResultSet rs) {
		if (rs != null) {
			try {
				rs.close();
			} catch (Exception e) {
				// closing is best effort
			}
		}
	}

	public static void closeStatement(Statement stmt) {
		if (stmt != null) {
			try {
				stmt.close();
			} catch (Exception e) {
				// closing is best effort
			}
		}
	}

	/** The column's value in the type the data layer uses (numbers BigDecimal, dates Timestamp, text String). */
	public static Object getTypedFieldFromResultSet(String column, ResultSet rs) throws java.sql.SQLException {
		return br.com.meldaria.jape.core.EntityStore.readValue(rs.getObject(column));
	}

	/** The column's value converted to the class (BigDecimal, String, Timestamp, Integer, ...). */
	public static Object getTypedFieldFromResultSet(String column, Class<?> type, ResultSet rs) throws java.sql.SQLException {
		Object value = getTypedFieldFromResultSet(column, rs);
		if (value == null || type == null || type.isInstance(value)) {
			return value;
		} else if (type == String.class) {
			return value.toString();
		} else if (value instanceof java.math.BigDecimal && Number.class.isAssignableFrom(type)) {
			java.math.BigDecimal n = (java.math.BigDecimal) value;
			return type == Integer.class ? (Object) n.intValue() : type == Long.class ? (Object) n.longValue() : type == Double.class ? (Object) n.doubleValue() : n;
		}
		return value;
	}
}

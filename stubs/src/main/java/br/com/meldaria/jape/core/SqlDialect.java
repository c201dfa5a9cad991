// Stand-in support, no platform class of its own: the platform's SQL macros, turned into H2's Oracle mode.
package br.com.meldaria.jape.core;

import java.util.List;
import java.util.regex.Pattern;

public final class SqlDialect {
	private static final Pattern NULLVALUE = Pattern.compile("(?i)\\bnullValue\\s*\\(");
	/** ignoreCase(a) is the platform's case-blind form of a text. */
	private static final Pattern IGNORECASE = Pattern.compile("(?i)\\bignoreCase\\s*\\(");

	private SqlDialect() {
	}

	/** nullValue(a, b) is the platform's NVL; ${user.name}. (the schema owner) is H2's default schema. */
	public static String translate(String sql) {
		sql = sql.replace("${user.name}.", "");
		return dateArithmetic(truncDates(IGNORECASE.matcher(NULLVALUE.matcher(withoutBrackets(sql)).replaceAll("COALESCE(")).replaceAll("UPPER(")));
	}

	/**
	 * Replaces each :NAME outside string literals and comments with ?. For every ? of the result,
	 * in order, names gets the parameter's name, or null where the SQL had a ? of its own.
	 */
	public static String parseNamed(String sql, List<String> names) {
		StringBuilder out = new StringBuilder(sql.length());
		int n = sql.length();
		int i = 0;
		while (i < n) {
			char c = sql.charAt(i);
			if (c == '\'') {
				int end = sql.indexOf('\'', i + 1);
				while (end >= 0 && end + 1 < n && sql.charAt(end + 1) == '\'') {
					end = sql.indexOf('\'', end + 2);
				}
				end = end < 0 ? n : end + 1;
				out.append(sql, i, end);
				i = end;
			} else if (c == '-' && i + 1 < n && sql.charAt(i + 1) == '-') {
				int end = sql.indexOf('\n', i);
				end = end < 0 ? n : end;
				out.append(sql, i, end);
				i = end;
			} else if (c == '/' && i + 1 < n && sql.charAt(i + 1) == '*') {
				int end = sql.indexOf("*/", i + 2);
				end = end < 0 ? n : end + 2;
				out.append(sql, i, end);
				i = end;
			} else if (c == '?') {
				names.add(null);
				out.append(c);
				i++;
			} else if (c == ':' && i + 1 < n && Character.isJavaIdentifierStart(sql.charAt(i + 1)) && (i == 0 || sql.charAt(i - 1) != ':')) {
				int end = i + 1;
				while (end < n && Character.isJavaIdentifierPart(sql.charAt(end))) {
					end++;
				}
				names.add(sql.substring(i + 1, end));
				out.append('?');
				i = end;
			} else {
				out.append(c);
				i++;
			}
		}
		return out.toString();
	}

	private static final Pattern TRUNC = Pattern.compile("(?i)\\bTRUNC\\s*\\(");

	/** Oracle's TRUNC(date, 'format'), which H2 lacks, becomes TRUNC_DATA (h2-functions.sql). */
	static String truncDates(String sql) {
		java.util.regex.Matcher m = TRUNC.matcher(sql);
		StringBuilder out = new StringBuilder(sql);
		int shift = 0;
		while (m.find()) {
			int depth = 0;
			int comma = -1;
			for (int i = m.end(); i < sql.length(); i++) {
				char c = sql.charAt(i);
				if (c == '\'') {
					i = sql.indexOf('\'', i + 1);
					if (i < 0) {
						break;
					}
				} else if (c == '(') {
					depth++;
				} else if (c == ',' && depth == 0) {
					comma = i;
				} else if (c == ')' && depth-- == 0) {
					if (comma > 0 && sql.substring(comma + 1, i).trim().startsWith("'")) {
						out.replace(m.start() + shift, m.start() + shift + "TRUNC".length(), "TRUNC_DATA");
						shift += "_DATA".length();
					}
					break;
				}
			}
		}
		return out.toString();
	}

	private static final Pattern DATE_PLUS_PARAMETER = Pattern.compile("(?i)\\b(SYSDATE|DBDATE\\(\\))\\s*([-+])\\s*(:\\w+|\\?)");

	private static final Pattern NOW_MINUS_DATE = Pattern.compile("(?i)\\(\\s*(SYSDATE|DBDATE\\(\\))\\s*-\\s*([A-Za-z_][\\w.]*)\\s*\\)");

	/**
	 * SYSDATE - :N (days): Oracle takes the parameter as a number, H2 must be told. (SYSDATE - COL):
	 * Oracle's difference of dates is a number of days, H2's an interval.
	 */
	static String dateArithmetic(String sql) {
		sql = NOW_MINUS_DATE.matcher(sql).replaceAll("(EXTRACT(EPOCH FROM ($1 - $2)) / 86400)");
		return DATE_PLUS_PARAMETER.matcher(sql).replaceAll("$1 $2 CAST($3 AS NUMERIC)");
	}

	/** The platform's [expression] marks outside string literals, as in diffdays([a], [b]), are dropped. */
	static String withoutBrackets(String sql) {
		if (sql.indexOf('[') < 0) {
			return sql;
		}
		StringBuilder out = new StringBuilder(sql.length());
		boolean literal = false;
		for (char c : sql.toCharArray()) {
			if (c == '\'') {
				literal = !literal;
			}
			if (literal || (c != '[' && c != ']')) {
				out.append(c);
			}
		}
		return out.toString();
	}
}

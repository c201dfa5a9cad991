// Stand-in support, no platform class of its own: turns the reference paths of a where clause (Ref->COL, Ref->Ref2->COL) into joins.
package br.com.meldaria.jape.core;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A path Ref->COL of the where clause reads COL of the row that the entity's reference Ref points
 * to (jape-entities.properties); it becomes _Ref.COL, with a left join of the target's table as
 * _Ref on its key. Ref->Ref2->COL goes on as _Ref_Ref2. "this." becomes the entity's alias.
 */
public final class ReferencePaths {
	private static final Pattern PATH = Pattern.compile("\\b([A-Za-z_][A-Za-z0-9_]*)((?:\\s*->\\s*[A-Za-z_][A-Za-z0-9_]*)+)");
	private static final Pattern THIS = Pattern.compile("\\bthis\\.");

	private final String where;
	private final Map<String, String[]> joins;

	private ReferencePaths(String where, Map<String, String[]> joins) {
		this.where = where;
		this.joins = joins;
	}

	public String getWhere() {
		return where;
	}

	/** The joins, " LEFT JOIN TABLE alias ON (...)" each, or "" when the clause has no path. */
	public String getJoins() {
		StringBuilder sb = new StringBuilder();
		for (String[] join : joins.values()) {
			sb.append(" LEFT JOIN ").append(join[0]).append(' ').append(join[1]).append(" ON (").append(join[2]).append(')');
		}
		return sb.toString();
	}

	/** The joined tables as a list to add to a FROM, ", TABLE alias" each, or "" when the clause has no path. */
	public String getTables() {
		StringBuilder sb = new StringBuilder();
		for (String[] join : joins.values()) {
			sb.append(", ").append(join[0]).append(' ').append(join[1]);
		}
		return sb.toString();
	}

	/** The joins' conditions, ANDed, or "" when the clause has no path. */
	public String getConditions() {
		StringBuilder sb = new StringBuilder();
		for (String[] join : joins.values()) {
			sb.append(sb.length() == 0 ? "" : " AND ").append(join[2]);
		}
		return sb.toString();
	}

	public static ReferencePaths compile(String entity, String alias, String where) throws SQLException {
		Map<String, String[]> joins = new LinkedHashMap<String, String[]>();
		if (where == null) {
			return new ReferencePaths(null, joins);
		}
		where = THIS.matcher(where).replaceAll(Matcher.quoteReplacement(alias + "."));
		Matcher m = PATH.matcher(where);
		StringBuffer out = new StringBuffer();
		while (m.find()) {
			List<String> names = new ArrayList<String>();
			names.add(m.group(1));
			for (String s : m.group(2).split("->")) {
				if (s.trim().length() > 0) {
					names.add(s.trim());
				}
			}
			String source = entity;
			String sourceAlias = alias;
			String path = "";
			for (int i = 0; i < names.size() - 1; i++) {
				String reference = names.get(i);
				String target = EntityCatalog.getReferenceEntity(source, reference);
				if (target == null) {
					throw new IllegalArgumentException("Ligação não mapeada: " + source + "." + reference);
				}
				path = path + "_" + reference;
				if (!joins.containsKey(path)) {
					String targetTable = EntityCatalog.getTable(target);
					List<String> keys = EntityCatalog.getKeyColumns(targetTable);
					List<String> columns = EntityCatalog.getReferenceColumns(source, reference);
					if (columns == null) {
						columns = keys;
					}
					StringBuilder on = new StringBuilder();
					for (int k = 0; k < keys.size() && k < columns.size(); k++) {
						on.append(k == 0 ? "" : " AND ").append(path).append('.').append(keys.get(k)).append(" = ").append(sourceAlias).append('.').append(columns.get(k));
					}
					joins.put(path, new String[] { targetTable, path, on.toString() });
				}
				source = target;
				sourceAlias = path;
			}
			m.appendReplacement(out, Matcher.quoteReplacement(sourceAlias + "." + names.get(names.size() - 1)));
		}
		m.appendTail(out);
		return new ReferencePaths(out.toString(), joins);
	}
}

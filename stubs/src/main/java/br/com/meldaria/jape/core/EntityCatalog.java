// Stand-in support, no platform class of its own: the data dictionary, read from jape-entities.properties and the H2 catalog.
package br.com.meldaria.jape.core;

import java.io.InputStream;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

/**
 * Maps entity names to tables. jape-entities.properties holds lines of three forms:
 * <ul>
 * <li>{@code Entity = TABLE}</li>
 * <li>{@code Entity.Reference = TargetEntity} or {@code TargetEntity(COL1,COL2)}: a reference the
 * code reads with asDymamicVO or asCollection; the columns are the source's, matched in order to
 * the target's key (by default the target's key columns, by name). For asCollection the target's
 * rows are those whose columns equal the source's key.</li>
 * <li>{@code listener.Entity = class[,class]}: persistence listeners of the entity.</li>
 * <li>{@code vo.Entity = interface}: the typed value object that the entity's finders hand out.</li>
 * <li>{@code numbered.Entity = FIELD}: a field that each insert of the entity numbers, the table's greatest plus one.</li>
 * </ul>
 * The key and the columns of a table come from the database itself.
 */
public final class EntityCatalog {
	private static Properties props;
	private static final Map<String, List<String>> KEYS = new HashMap<String, List<String>>();
	private static final Map<String, Map<String, Integer>> COLUMNS = new HashMap<String, Map<String, Integer>>();

	private EntityCatalog() {
	}

	private static synchronized Properties props() {
		if (props == null) {
			props = new Properties();
			try (InputStream in = EntityCatalog.class.getResourceAsStream("/jape-entities.properties")) {
				if (in != null) {
					props.load(in);
				}
			} catch (java.io.IOException e) {
				throw new IllegalStateException(e);
			}
		}
		return props;
	}

	public static String getTable(String entity) {
		String table = props().getProperty(entity);
		if (table == null) {
			throw new IllegalArgumentException("Entidade não mapeada: " + entity);
		}
		return table.trim().toUpperCase();
	}

	public static boolean isMapped(String entity) {
		return props().getProperty(entity) != null;
	}

	/** The target entity of a reference, or null. */
	public static String getReferenceEntity(String entity, String reference) {
		String ref = props().getProperty(entity + "." + reference);
		if (ref == null) {
			return isMapped(reference) ? reference : null;
		}
		int p = ref.indexOf('(');
		return (p < 0 ? ref : ref.substring(0, p)).trim();
	}

	/** The source's columns of a reference, or null for the target's key names. */
	public static List<String> getReferenceColumns(String entity, String reference) {
		String ref = props().getProperty(entity + "." + reference);
		if (ref == null || ref.indexOf('(') < 0) {
			return null;
		}
		String cols = ref.substring(ref.indexOf('(') + 1, ref.lastIndexOf(')'));
		List<String> result = new ArrayList<String>();
		for (String c : cols.split(",")) {
			result.add(c.trim().toUpperCase());
		}
		return result;
	}

	public static List<String> getListeners(String entity) {
		String value = props().getProperty("listener." + entity);
		if (value == null || value.trim().isEmpty()) {
			return Collections.emptyList();
		}
		List<String> result = new ArrayList<String>();
		for (String c : value.split(",")) {
			result.add(c.trim());
		}
		return result;
	}

	public static List<String> getNumberedFields(String entity) {
		String value = props().getProperty("numbered." + entity);
		return value == null ? Collections.<String>emptyList() : java.util.Arrays.asList(value.trim().split("\\s*,\\s*"));
	}

	public static synchronized List<String> getKeyColumns(String table) throws SQLException {
		List<String> keys = KEYS.get(table);
		if (keys == null) {
			keys = new ArrayList<String>();
			Connection conn = ConnectionProvider.getConnection();
			DatabaseMetaData md = conn.getMetaData();
			Map<Integer, String> bySeq = new java.util.TreeMap<Integer, String>();
			try (ResultSet rs = md.getPrimaryKeys(null, null, table)) {
				while (rs.next()) {
					bySeq.put(rs.getInt("KEY_SEQ"), rs.getString("COLUMN_NAME"));
				}
			}
			keys.addAll(bySeq.values());
			KEYS.put(table, keys);
		}
		return keys;
	}

	public static Set<String> getColumns(String table) throws SQLException {
		return getColumnTypes(table).keySet();
	}

	/** The table's columns with their java.sql.Types. */
	public static synchronized Map<String, Integer> getColumnTypes(String table) throws SQLException {
		Map<String, Integer> cols = COLUMNS.get(table);
		if (cols == null) {
			cols = new LinkedHashMap<String, Integer>();
			DatabaseMetaData md = ConnectionProvider.getConnection().getMetaData();
			try (ResultSet rs = md.getColumns(null, null, table, null)) {
				while (rs.next()) {
					cols.put(rs.getString("COLUMN_NAME"), rs.getInt("DATA_TYPE"));
				}
			}
			if (cols.isEmpty()) {
				throw new SQLException("Tabela inexistente: " + table);
			}
			COLUMNS.put(table, cols);
		}
		return cols;
	}

	/** Whether the table's column has a default value. */
	public static boolean hasDefault(String table, String column) throws SQLException {
		try (ResultSet rs = ConnectionProvider.getConnection().getMetaData().getColumns(null, null, table, column)) {
			return rs.next() && rs.getString("COLUMN_DEF") != null;
		}
	}

	/** The typed value object interface of the entity ({@code vo.Entity = interface}), or null. */
	public static String getValueObjectType(String entity) {
		String value = props().getProperty("vo." + entity);
		return value == null ? null : value.trim();
	}

	/** Whether jape-entities.properties declares the reference {@code Entity.Reference}. */
	public static boolean hasReference(String entity, String reference) {
		return props().getProperty(entity + "." + reference) != null;
	}

	/** The names of the references that jape-entities.properties gives the entity (Entity.Name = ...). */
	public static List<String> getReferenceNames(String entity) {
		List<String> names = new ArrayList<String>();
		for (String key : props().stringPropertyNames()) {
			if (key.startsWith(entity + ".") && key.indexOf('.', entity.length() + 1) < 0) {
				names.add(key.substring(entity.length() + 1));
			}
		}
		Collections.sort(names);
		return names;
	}
}

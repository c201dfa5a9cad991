// Stand-in support, no platform class of its own: reads and writes entities' rows over JDBC and fires their persistence listeners.
package br.com.meldaria.jape.core;

import br.com.meldaria.jape.dao.EntityPrimaryKey;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.DynamicVOPojo;

import java.math.BigDecimal;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class EntityStore {
	private EntityStore() {
	}

	/** A key given as EntityPrimaryKey, Object[] or one value, as an array. */
	public static Object[] keyValues(Object key) {
		if (key instanceof EntityPrimaryKey) {
			return ((EntityPrimaryKey) key).asArray();
		} else if (key instanceof Object[]) {
			return (Object[]) key;
		}
		return new Object[] { key };
	}

	public static DynamicVO findByKey(String entity, Object key) throws SQLException {
		String table = EntityCatalog.getTable(entity);
		List<String> keys = EntityCatalog.getKeyColumns(table);
		Object[] values = keyValues(key);
		StringBuilder where = new StringBuilder();
		for (int i = 0; i < keys.size(); i++) {
			where.append(i == 0 ? "" : " AND ").append("this.").append(keys.get(i)).append(" = ?");
		}
		List<DynamicVO> found = find(entity, where.toString(), values, null, 0);
		return found.isEmpty() ? null : found.get(0);
	}

	/** Rows of the entity; where and orderBy name the entity's own columns as this.COLUMN, where its references' as Ref->COLUMN. */
	public static List<DynamicVO> find(String entity, String where, Object[] params, String orderBy, int maxRows) throws SQLException {
		String table = EntityCatalog.getTable(entity);
		if (where != null && where.indexOf("inCollection[") >= 0) {
			List<Object> flat = new ArrayList<Object>();
			where = expandCollections(where, params, flat);
			params = flat.toArray();
		}
		where = ownTableAsThis(table, where);
		ReferencePaths paths = ReferencePaths.compile(entity, "this", where);
		StringBuilder sql = new StringBuilder("SELECT this.* FROM ").append(table).append(" this").append(paths.getJoins());
		if (where != null && where.trim().length() > 0) {
			sql.append(" WHERE ").append(paths.getWhere());
		}
		if (orderBy != null && orderBy.trim().length() > 0) {
			sql.append(" ORDER BY ").append(orderBy);
		}
		List<DynamicVO> result = new ArrayList<DynamicVO>();
		try (PreparedStatement ps = ConnectionProvider.getConnection().prepareStatement(SqlDialect.translate(sql.toString()))) {
			bind(ps, params);
			if (maxRows > 0) {
				ps.setMaxRows(maxRows);
			}
			try (ResultSet rs = ps.executeQuery()) {
				while (rs.next()) {
					result.add(readRow(entity, rs));
				}
			}
		}
		return result;
	}

	/**
	 * The finder's "expr inCollection[k]" (or "$IN{expr}IN$ inCollection[k]"): expr IN the values of
	 * the collection given as argument k (without k, the next argument); the ? marks take the
	 * other arguments in their order. An empty collection matches nothing.
	 */
	static String expandCollections(String where, Object[] params, List<Object> flat) {
		String text = where.replaceAll("\\$IN\\{([^}]*)\\}IN\\$", "$1");
		java.util.regex.Matcher m = java.util.regex.Pattern.compile("\\?|inCollection\\[(\\d*)\\]").matcher(text);
		StringBuffer out = new StringBuffer();
		int next = 0;
		while (m.find()) {
			if ("?".equals(m.group())) {
				flat.add(params != null && next < params.length ? params[next] : null);
				next++;
				continue;
			}
			int k = m.group(1).isEmpty() ? next : Integer.parseInt(m.group(1));
			next++;
			Object arg = params != null && k < params.length ? params[k] : null;
			Collection<?> values = arg instanceof Collection ? (Collection<?>) arg : arg instanceof Object[] ? java.util.Arrays.asList((Object[]) arg) : java.util.Collections.singleton(arg);
			StringBuilder marks = new StringBuilder();
			for (Object v : values) {
				marks.append(marks.length() == 0 ? "?" : ", ?");
				flat.add(v);
			}
			m.appendReplacement(out, "IN (" + (marks.length() == 0 ? "NULL" : marks) + ")");
		}
		m.appendTail(out);
		return out.toString();
	}

	public static DynamicVOPojo readRow(String entity, ResultSet rs) throws SQLException {
		DynamicVOPojo vo = new DynamicVOPojo(entity);
		ResultSetMetaData md = rs.getMetaData();
		for (int i = 1; i <= md.getColumnCount(); i++) {
			Object value = readValue(rs.getObject(i));
			// A CLOB field of a value object is a char[], as the platform's value objects hold it.
			vo.setProperty(md.getColumnLabel(i).toUpperCase(), value instanceof String && md.getColumnType(i) == java.sql.Types.CLOB ? ((String) value).toCharArray() : value);
		}
		return vo;
	}

	/** Numbers come back as BigDecimal, dates as Timestamp, CLOBs as String and BLOBs as byte[]. */
	public static Object readValue(Object value) throws SQLException {
		if (value == null || value instanceof BigDecimal || value instanceof String || value instanceof Timestamp) {
			return value;
		} else if (value instanceof Number || value instanceof Boolean) {
			return DynamicVOPojo.toBigDecimal(value);
		} else if (value instanceof Clob) {
			return DynamicVOPojo.toStringValue(value);
		} else if (value instanceof Blob) {
			Blob blob = (Blob) value;
			return blob.getBytes(1, (int) blob.length());
		} else if (value instanceof java.util.Date || value instanceof java.time.temporal.Temporal) {
			return DynamicVOPojo.toTimestamp(value);
		}
		return value;
	}

	public static void bind(PreparedStatement ps, Object[] params) throws SQLException {
		if (params == null) {
			return;
		}
		for (int i = 0; i < params.length; i++) {
			ps.setObject(i + 1, bindValue(params[i]));
		}
	}

	public static Object bindValue(Object value) {
		if (value instanceof char[]) {
			return new String((char[]) value);
		} else if (value instanceof java.util.Date && !(value instanceof java.sql.Date) && !(value instanceof Timestamp)
				&& !(value instanceof java.sql.Time)) {
			return new Timestamp(((java.util.Date) value).getTime());
		} else if (value instanceof Boolean) {
			return ((Boolean) value) ? "S" : "N";
		}
		return value;
	}

	public static DynamicVOPojo newValueObject(String entity) throws SQLException {
		DynamicVOPojo vo = new DynamicVOPojo(entity);
		String table = EntityCatalog.getTable(entity);
		Connection conn = ConnectionProvider.getConnection();
		try (ResultSet rs = conn.getMetaData().getColumns(null, null, table, null)) {
			List<String[]> defaults = new ArrayList<String[]>();
			while (rs.next()) {
				String column = rs.getString("COLUMN_NAME");
				vo.setProperty(column, null);
				String def = rs.getString("COLUMN_DEF");
				if (def != null && !def.trim().isEmpty()) {
					defaults.add(new String[] { column, def });
				}
			}
			for (String[] def : defaults) {
				try (PreparedStatement ps = conn.prepareStatement("SELECT " + def[1] + " FROM DUAL"); ResultSet d = ps.executeQuery()) {
					if (d.next()) {
						vo.setProperty(def[0], readValue(d.getObject(1)));
					}
				}
			}
		}
		return vo;
	}

	public static DynamicVOPojo insert(String entity, DynamicVO vo) throws Exception {
		DynamicVOPojo pojo = asPojo(entity, vo);
		String table = EntityCatalog.getTable(entity);
		bindReferences(entity, pojo);
		generateKey(table, pojo);
		fire(entity, "beforeInsert", new PersistenceEvent(pojo, null));
		generateKey(table, pojo);
		for (String field : EntityCatalog.getNumberedFields(entity)) {
			pojo.setProperty(field, nextNumber(table, field));
		}
		Set<String> columns = EntityCatalog.getColumns(table);
		StringBuilder names = new StringBuilder();
		StringBuilder marks = new StringBuilder();
		List<Object> values = new ArrayList<Object>();
		for (Map.Entry<String, Object> e : pojo.getPropertyMap().entrySet()) {
			if (columns.contains(e.getKey()) && e.getValue() != null && !(e.getValue() instanceof DynamicVO)) {
				names.append(names.length() == 0 ? "" : ", ").append(e.getKey());
				marks.append(marks.length() == 0 ? "?" : ", ?");
				values.add(e.getValue());
			}
		}
		String sql = "INSERT INTO " + table + " (" + names + ") VALUES (" + marks + ")";
		try (PreparedStatement ps = ConnectionProvider.getConnection().prepareStatement(sql)) {
			bind(ps, values.toArray());
			ps.executeUpdate();
		}
		reload(pojo);
		fire(entity, "afterInsert", new PersistenceEvent(pojo, null));
		return pojo;
	}

	public static void update(String entity, DynamicVO vo, DynamicVO oldVO) throws Exception {
		DynamicVOPojo pojo = asPojo(entity, vo);
		String table = EntityCatalog.getTable(entity);
		fire(entity, "beforeUpdate", new PersistenceEvent(pojo, oldVO));
		List<String> keys = EntityCatalog.getKeyColumns(table);
		Set<String> columns = EntityCatalog.getColumns(table);
		StringBuilder sets = new StringBuilder();
		List<Object> values = new ArrayList<Object>();
		for (Map.Entry<String, Object> e : pojo.getPropertyMap().entrySet()) {
			if (columns.contains(e.getKey()) && !(e.getValue() instanceof DynamicVO)) {
				sets.append(sets.length() == 0 ? "" : ", ").append(e.getKey()).append(" = ?");
				values.add(e.getValue());
			}
		}
		DynamicVO keySource = oldVO == null ? pojo : oldVO;
		StringBuilder where = new StringBuilder();
		for (String key : keys) {
			where.append(where.length() == 0 ? "" : " AND ").append(key).append(" = ?");
			values.add(keySource.getProperty(key));
		}
		if (sets.length() > 0) {
			try (PreparedStatement ps = ConnectionProvider.getConnection().prepareStatement("UPDATE " + table + " SET " + sets + " WHERE " + where)) {
				bind(ps, values.toArray());
				ps.executeUpdate();
			}
		}
		fire(entity, "afterUpdate", new PersistenceEvent(pojo, oldVO));
	}

	public static void delete(String entity, DynamicVO vo) throws Exception {
		String table = EntityCatalog.getTable(entity);
		fire(entity, "beforeDelete", new PersistenceEvent(vo, null));
		List<String> keys = EntityCatalog.getKeyColumns(table);
		StringBuilder where = new StringBuilder();
		Object[] values = new Object[keys.size()];
		for (int i = 0; i < keys.size(); i++) {
			where.append(i == 0 ? "" : " AND ").append(keys.get(i)).append(" = ?");
			values[i] = vo.getProperty(keys.get(i));
		}
		try (PreparedStatement ps = ConnectionProvider.getConnection().prepareStatement("DELETE FROM " + table + " WHERE " + where)) {
			bind(ps, values);
			ps.executeUpdate();
		}
		fire(entity, "afterDelete", new PersistenceEvent(vo, null));
	}

	private static DynamicVOPojo asPojo(String entity, DynamicVO vo) {
		if (vo instanceof DynamicVOPojo && entity.equals(((DynamicVOPojo) vo).getEntityName())) {
			return (DynamicVOPojo) vo;
		}
		if (vo != null && !(vo instanceof DynamicVOPojo)) {
			// A typed value object (a proxy over a DynamicVOPojo) gives its properties through a clone.
			vo = vo.buildClone();
		}
		DynamicVOPojo pojo = new DynamicVOPojo(entity);
		if (vo instanceof DynamicVOPojo) {
			pojo.getPropertyMap().putAll(((DynamicVOPojo) vo).getPropertyMap());
		}
		return pojo;
	}

	/** Rereads the row, so that the value object holds what the database filled in. */
	private static void reload(DynamicVOPojo pojo) throws SQLException {
		DynamicVO stored = findByKey(pojo.getEntityName(), pojo.getPrimaryKey());
		if (stored != null) {
			pojo.getPropertyMap().putAll(((DynamicVOPojo) stored).getPropertyMap());
		}
	}

	/**
	 * A numeric key left empty takes the next number: the whole key's maximum plus one when it has
	 * one column, or, when only its last column is empty, the maximum within the other columns.
	 * An empty text column is left to its default.
	 */
	private static void generateKey(String table, DynamicVOPojo pojo) throws SQLException {
		List<String> keys = EntityCatalog.getKeyColumns(table);
		if (keys.isEmpty()) {
			return;
		}
		String last = keys.get(keys.size() - 1);
		Integer lastType = EntityCatalog.getColumnTypes(table).get(last);
		if (pojo.getProperty(last) == null && lastType != null && lastType != java.sql.Types.NUMERIC && lastType != java.sql.Types.DECIMAL
				&& lastType != java.sql.Types.INTEGER && lastType != java.sql.Types.BIGINT) {
			return;
		}
		if (pojo.getProperty(last) != null) {
			String first = keys.get(0);
			if (pojo.getProperty(first) == null) {
				// A key whose first column is a number that the entity generates (NUAGENDAMENTO of
				// TIPOAGE, SEQUENCIA): the table's greatest plus one.
				try {
					pojo.setProperty(first, nextNumber(table, first));
				} catch (SQLException e) {
					// A key that is not numeric is left for the caller.
				}
			}
			return;
		}
		StringBuilder sql = new StringBuilder("SELECT COALESCE(MAX(").append(last).append("), 0) + 1 FROM ").append(table);
		List<Object> values = new ArrayList<Object>();
		for (int i = 0; i < keys.size() - 1; i++) {
			Object v = pojo.getProperty(keys.get(i));
			if (v == null) {
				return;
			}
			sql.append(i == 0 ? " WHERE " : " AND ").append(keys.get(i)).append(" = ?");
			values.add(v);
		}
		try (PreparedStatement ps = ConnectionProvider.getConnection().prepareStatement(sql.toString())) {
			bind(ps, values.toArray());
			try (ResultSet rs = ps.executeQuery()) {
				rs.next();
				pojo.setProperty(last, rs.getBigDecimal(1));
			} 
		} catch (SQLException e) {
			// A key that is not numeric is left for the caller.
		}
	}

	/** The column's greatest value in the table plus one. */
	private static java.math.BigDecimal nextNumber(String table, String column) throws SQLException {
		try (PreparedStatement ps = ConnectionProvider.getConnection().prepareStatement("SELECT COALESCE(MAX(" + column + "), 0) + 1 FROM " + table);
				ResultSet rs = ps.executeQuery()) {
			rs.next();
			return rs.getBigDecimal(1);
		}
	}

	public static DynamicVO findReference(DynamicVOPojo source, String reference) throws SQLException {
		String target = EntityCatalog.getReferenceEntity(source.getEntityName(), reference);
		if (target == null) {
			return null;
		}
		List<String> columns = EntityCatalog.getReferenceColumns(source.getEntityName(), reference);
		if (columns == null) {
			columns = EntityCatalog.getKeyColumns(EntityCatalog.getTable(target));
		}
		Object[] key = new Object[columns.size()];
		for (int i = 0; i < key.length; i++) {
			key[i] = source.getProperty(columns.get(i));
			if (key[i] == null) {
				return null;
			}
		}
		return findByKey(target, key);
	}

	public static Collection<DynamicVO> findChildren(DynamicVOPojo source, String reference) throws SQLException {
		String target = EntityCatalog.getReferenceEntity(source.getEntityName(), reference);
		if (target == null) {
			return new ArrayList<DynamicVO>();
		}
		List<String> sourceKeys = EntityCatalog.getKeyColumns(EntityCatalog.getTable(source.getEntityName()));
		List<String> columns = EntityCatalog.getReferenceColumns(source.getEntityName(), reference);
		if (columns == null) {
			columns = sourceKeys;
		}
		StringBuilder where = new StringBuilder();
		Object[] values = new Object[columns.size()];
		for (int i = 0; i < columns.size(); i++) {
			where.append(i == 0 ? "" : " AND ").append("this.").append(columns.get(i)).append(" = ?");
			values[i] = source.getProperty(sourceKeys.get(i));
		}
		return find(target, where.toString(), values, null, 0);
	}

	private static void fire(String entity, String hook, PersistenceEvent event) throws Exception {
		for (String className : EntityCatalog.getListeners(entity)) {
			Object listener = Class.forName(className).newInstance();
			if (listener instanceof PersistenceEventAdapter) {
				PersistenceEventAdapter adapter = (PersistenceEventAdapter) listener;
				if ("beforeInsert".equals(hook)) {
					adapter.beforeInsert(event);
				} else if ("afterInsert".equals(hook)) {
					adapter.afterInsert(event);
				} else if ("beforeUpdate".equals(hook)) {
					adapter.beforeUpdate(event);
				} else if ("afterUpdate".equals(hook)) {
					adapter.afterUpdate(event);
				} else if ("beforeDelete".equals(hook)) {
					adapter.beforeDelete(event);
				} else if ("afterDelete".equals(hook)) {
					adapter.afterDelete(event);
				}
			}
		}
	}

	/**
	 * A where clause that names the entity's own table as qualifier (TGFCAB.NUNOTA), as the
	 * platform's SQL may, reads it as this.; left alone when the clause selects from that table itself.
	 */
	static String ownTableAsThis(String table, String where) {
		if (where == null || Pattern.compile("(?i)\\bFROM\\s+" + table + "\\b").matcher(where).find()) {
			return where;
		}
		return where.replaceAll("(?<![\\w.$])" + table + "\\.", "this.");
	}

	/**
	 * The finder's query as SQL text over "TABLE this", selecting the columns given (all when
	 * null); its ? marks take the arguments as SQL literals.
	 */
	public static String selectSql(String entity, String columns, String where, Object[] params, String orderBy) throws SQLException {
		String table = EntityCatalog.getTable(entity);
		StringBuilder cols = new StringBuilder();
		for (String c : (columns == null ? "*" : columns).split(",")) {
			c = c.trim();
			cols.append(cols.length() == 0 ? "" : ", ").append(c.matches("\\w+|\\*") ? "this." + c : c);
		}
		where = ownTableAsThis(table, where);
		ReferencePaths paths = ReferencePaths.compile(entity, "this", where);
		StringBuilder sql = new StringBuilder("SELECT ").append(cols).append(" FROM ").append(table).append(" this").append(paths.getJoins());
		if (where != null && where.trim().length() > 0) {
			StringBuffer w = new StringBuffer();
			Matcher m = Pattern.compile("\\?").matcher(paths.getWhere());
			int next = 0;
			while (m.find()) {
				Object v = params != null && next < params.length ? bindValue(params[next]) : null;
				next++;
				String literal = v == null ? "NULL" : v instanceof Number ? v.toString()
						: v instanceof Timestamp ? "TIMESTAMP '" + v + "'" : "'" + v.toString().replace("'", "''") + "'";
				m.appendReplacement(w, Matcher.quoteReplacement(literal));
			}
			m.appendTail(w);
			sql.append(" WHERE ").append(w);
		}
		if (orderBy != null && orderBy.trim().length() > 0) {
			sql.append(" ORDER BY ").append(orderBy);
		}
		return SqlDialect.translate(sql.toString());
	}

	/** Fills an empty numeric key of the value object as an insert of the entity would. */
	public static void fillKey(String entity, DynamicVO vo) throws SQLException {
		DynamicVOPojo pojo = asPojo(entity, vo);
		generateKey(EntityCatalog.getTable(entity), pojo);
		if (pojo != vo) {
			for (String key : EntityCatalog.getKeyColumns(EntityCatalog.getTable(entity))) {
				vo.setProperty(key, pojo.getProperty(key));
			}
		}
	}

	/**
	 * A reference set by its value object (a property named after the reference holding the
	 * target's row) gives the row its columns, the target's key, where they are still empty.
	 */
	private static void bindReferences(String entity, DynamicVOPojo pojo) throws SQLException {
		for (Map.Entry<String, Object> e : new ArrayList<Map.Entry<String, Object>>(pojo.getPropertyMap().entrySet())) {
			if (!(e.getValue() instanceof DynamicVO)) {
				continue;
			}
			String target = EntityCatalog.getReferenceEntity(entity, e.getKey());
			if (target == null) {
				continue;
			}
			List<String> keys = EntityCatalog.getKeyColumns(EntityCatalog.getTable(target));
			List<String> columns = EntityCatalog.getReferenceColumns(entity, e.getKey());
			if (columns == null) {
				columns = keys;
			}
			for (int i = 0; i < columns.size() && i < keys.size(); i++) {
				if (pojo.getProperty(columns.get(i)) == null) {
					pojo.setProperty(columns.get(i), ((DynamicVO) e.getValue()).getProperty(keys.get(i)));
				}
			}
		}
	}
}

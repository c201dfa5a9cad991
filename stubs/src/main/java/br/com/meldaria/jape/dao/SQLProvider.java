// Stands in for the platform's SQL provider of an EntityDAO: the entity's stored fields, read from its table's columns.
package br.com.meldaria.jape.dao;

import br.com.meldaria.jape.core.EntityCatalog;
import br.com.meldaria.jape.metadata.EntityField;

import java.sql.Types;
import java.util.LinkedHashMap;
import java.util.Map;

public class SQLProvider {
	private final String entityName;

	public SQLProvider(String entityName) {
		this.entityName = entityName;
	}

	/** Each column of the entity's table by name, typed as the dictionary types it. */
	public Map<String, EntityPropertyDescriptor> getPersistentFieldsByName() throws Exception {
		Map<String, EntityPropertyDescriptor> fields = new LinkedHashMap<String, EntityPropertyDescriptor>();
		for (Map.Entry<String, Integer> c : EntityCatalog.getColumnTypes(EntityCatalog.getTable(entityName)).entrySet()) {
			fields.put(c.getKey(), new EntityPropertyDescriptor(new EntityField(c.getKey(), typeOf(c.getValue()))));
		}
		return fields;
	}

	private static int typeOf(int sqlType) {
		switch (sqlType) {
		case Types.NUMERIC:
		case Types.DECIMAL:
		case Types.INTEGER:
		case Types.BIGINT:
		case Types.SMALLINT:
		case Types.TINYINT:
		case Types.DOUBLE:
		case Types.FLOAT:
		case Types.REAL:
			return EntityField.NUMERO;
		case Types.DATE:
		case Types.TIMESTAMP:
		case Types.TIMESTAMP_WITH_TIMEZONE:
			return EntityField.DATA_HORA;
		default:
			return EntityField.TEXTO;
		}
	}

	/** Each column of the entity's table by "Entity.COLUMN", with its size. */
	public Map<String, EntityPropertyDescriptor> getPersistentFieldsByColumn() throws Exception {
		Map<String, EntityPropertyDescriptor> fields = new LinkedHashMap<String, EntityPropertyDescriptor>();
		String table = EntityCatalog.getTable(entityName);
		try (java.sql.ResultSet rs = br.com.meldaria.jape.core.ConnectionProvider.getConnection().getMetaData().getColumns(null, null, table, null)) {
			while (rs.next()) {
				String column = rs.getString("COLUMN_NAME");
				fields.put(entityName + "." + column, new EntityPropertyDescriptor(new EntityField(column, typeOf(rs.getInt("DATA_TYPE"))), new DBColumnMetadata(rs.getInt("COLUMN_SIZE"))));
			}
		}
		return fields;
	}

	/** The key's fields, in key order. */
	public PersistentObjectUID getPkObjectUID() throws Exception {
		Map<String, EntityPropertyDescriptor> byName = getPersistentFieldsByName();
		java.util.List<EntityPropertyDescriptor> key = new java.util.ArrayList<EntityPropertyDescriptor>();
		for (String column : EntityCatalog.getKeyColumns(EntityCatalog.getTable(entityName))) {
			key.add(byName.get(column));
		}
		return new PersistentObjectUID(key.toArray(new EntityPropertyDescriptor[key.size()]));
	}

	/** Every field of the entity by name, with its column's metadata. */
	public Map<String, EntityPropertyDescriptor> getAllFieldsByName() throws Exception {
		Map<String, EntityPropertyDescriptor> fields = new LinkedHashMap<String, EntityPropertyDescriptor>();
		String table = EntityCatalog.getTable(entityName);
		try (java.sql.ResultSet rs = br.com.meldaria.jape.core.ConnectionProvider.getConnection().getMetaData().getColumns(null, null, table, null)) {
			while (rs.next()) {
				String column = rs.getString("COLUMN_NAME");
				java.util.List<String> keys = EntityCatalog.getKeyColumns(table);
				boolean autoNumber = column.equals(keys.isEmpty() ? null : keys.get(keys.size() - 1)) && typeOf(rs.getInt("DATA_TYPE")) == EntityField.NUMERO;
				fields.put(column, new EntityPropertyDescriptor(new EntityField(column, typeOf(rs.getInt("DATA_TYPE")), entityName, rs.getInt("DATA_TYPE")),
						new DBColumnMetadata(rs.getInt("COLUMN_SIZE"), rs.getInt("NULLABLE") != java.sql.DatabaseMetaData.columnNoNulls, rs.getString("COLUMN_DEF")), autoNumber));
			}
		}
		return fields;
	}

	/** The fields among the names that the entity has. */
	public Map<String, EntityPropertyDescriptor> getAllFields(String[] names) throws Exception {
		Map<String, EntityPropertyDescriptor> all = getAllFieldsByName();
		Map<String, EntityPropertyDescriptor> fields = new LinkedHashMap<String, EntityPropertyDescriptor>();
		for (String name : names) {
			if (all.containsKey(name)) {
				fields.put(name, all.get(name));
			}
		}
		return fields;
	}

	/** Calculated fields: the dictionary here has none. */
	public Map<String, EntityPropertyDescriptor> getTransientFieldsByName() {
		return new LinkedHashMap<String, EntityPropertyDescriptor>();
	}

	/** Fields the users added to the entity: the dictionary here has none. */
	public Map<String, EntityPropertyDescriptor> getAllFieldsAdditional() {
		return new LinkedHashMap<String, EntityPropertyDescriptor>();
	}
}

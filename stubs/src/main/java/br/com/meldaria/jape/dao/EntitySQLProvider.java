// Stands in for the platform's SQL provider of an entity's data access object: the entity's persistent fields, read from its table's columns.
package br.com.meldaria.jape.dao;

import br.com.meldaria.jape.core.ConnectionProvider;
import br.com.meldaria.jape.core.EntityCatalog;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class EntitySQLProvider {
	private final String entityName;

	public EntitySQLProvider(String entityName) {
		this.entityName = entityName;
	}

	/** The fields by column name, in the table's order. */
	public Map<String, EntityPropertyDescriptor> getPersistentFieldsByName() throws Exception {
		Map<String, EntityPropertyDescriptor> fields = new LinkedHashMap<String, EntityPropertyDescriptor>();
		String table = EntityCatalog.getTable(entityName);
		try (ResultSet rs = ConnectionProvider.getConnection().getMetaData().getColumns(null, null, table, null)) {
			while (rs.next()) {
				String column = rs.getString("COLUMN_NAME");
				fields.put(column, new EntityPropertyDescriptor(column, rs.getInt("COLUMN_SIZE")));
			}
		}
		return fields;
	}

	/** The fields by "Entity.COLUMN". */
	public Map<String, EntityPropertyDescriptor> getPersistentFieldsByColumn() throws Exception {
		Map<String, EntityPropertyDescriptor> fields = new LinkedHashMap<String, EntityPropertyDescriptor>();
		for (Map.Entry<String, EntityPropertyDescriptor> e : getPersistentFieldsByName().entrySet()) {
			fields.put(entityName + "." + e.getKey(), e.getValue());
		}
		return fields;
	}

	/** The key's fields, in key order. */
	public PersistentObjectUID getPkObjectUID() throws Exception {
		Map<String, EntityPropertyDescriptor> byName = getPersistentFieldsByName();
		List<EntityPropertyDescriptor> key = new ArrayList<EntityPropertyDescriptor>();
		for (String column : EntityCatalog.getKeyColumns(EntityCatalog.getTable(entityName))) {
			key.add(byName.get(column));
		}
		return new PersistentObjectUID(key.toArray(new EntityPropertyDescriptor[key.size()]));
	}
}

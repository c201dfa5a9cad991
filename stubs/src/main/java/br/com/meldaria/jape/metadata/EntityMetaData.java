// Stands in for the platform's br.com.meldaria.jape.metadata.EntityMetaData: an entity's description in the data dictionary, read from its table.
package br.com.meldaria.jape.metadata;

import br.com.meldaria.jape.core.EntityCatalog;

import java.util.ArrayList;
import java.util.List;

public class EntityMetaData {
	private final String entityName;

	public EntityMetaData(String entityName) {
		this.entityName = entityName;
	}

	/** The key's fields, the table's primary key columns in order. */
	public EntityKey getEntityKey() throws Exception {
		List<EntityKeyMember> members = new ArrayList<EntityKeyMember>();
		for (String column : EntityCatalog.getKeyColumns(EntityCatalog.getTable(entityName))) {
			members.add(new EntityKeyMember(column));
		}
		return new EntityKey(members);
	}

	/** The entity's references of jape-entities.properties by name, each over the columns it names. */
	public java.util.Map<String, EntityReference> getEntityReferences() throws Exception {
		java.util.Map<String, EntityReference> refs = new java.util.LinkedHashMap<String, EntityReference>();
		for (String name : EntityCatalog.getReferenceNames(entityName)) {
			String target = EntityCatalog.getReferenceEntity(entityName, name);
			List<String> columns = EntityCatalog.getReferenceColumns(entityName, name);
			if (columns == null) {
				columns = EntityCatalog.getKeyColumns(EntityCatalog.getTable(target));
			}
			refs.put(name, new br.com.meldaria.modelcore.dwfdata.DynamicReference(name, target, columns));
		}
		return refs;
	}

	/** The entity's name. */
	public String getName() {
		return entityName;
	}

	/** The field the dictionary shows for the entity's rows: none is recorded here. */
	public String getPresentationFieldName() {
		return null;
	}

	/** The entity's description in the dictionary (TDDINS.DESCRINSTANCIA), else its name. */
	public String getDescription() throws Exception {
		String sql = "SELECT DESCRINSTANCIA FROM TDDINS WHERE NOMEINSTANCIA = ?";
		try (java.sql.PreparedStatement ps = br.com.meldaria.jape.core.ConnectionProvider.getConnection().prepareStatement(sql)) {
			ps.setString(1, entityName);
			try (java.sql.ResultSet rs = ps.executeQuery()) {
				String description = rs.next() ? rs.getString(1) : null;
				return description == null ? entityName : description;
			}
		}
	}

	/** A table of the entity. */
	public static class EntityObject {
		private final String table;

		public EntityObject(String table) {
			this.table = table;
		}

		public String getTable() {
			return table;
		}
	}

	/** A condition that every row of the entity meets. */
	public static class EntityCriteria {
		private final String expression;

		public EntityCriteria(String expression) {
			this.expression = expression;
		}

		public String getExpression() {
			return expression;
		}
	}

	/** The entity's main object: the entity itself. */
	public String getMainObject() {
		return entityName;
	}

	public EntityObject getEntityObject(String name) throws Exception {
		return new EntityObject(br.com.meldaria.jape.core.EntityCatalog.getTable(name));
	}

	/** The entity's own condition: the dictionary here gives none. */
	public EntityCriteria getEntityCriteria() {
		return null;
	}
}

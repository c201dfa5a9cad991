// Stands in for the platform's br.com.meldaria.jape.dao.EntityPropertyDescriptor: a persistent field of an entity, with its column's metadata.
package br.com.meldaria.jape.dao;

import br.com.meldaria.jape.metadata.EntityField;

public class EntityPropertyDescriptor {
	private final EntityField field;
	private final DBColumnMetadata columnMetadata;

	public EntityPropertyDescriptor(String name, int columnSize) {
		this.field = new EntityField(name);
		this.columnMetadata = new DBColumnMetadata(columnSize);
	}

	public EntityField getField() {
		return field;
	}

	public DBColumnMetadata getColumnMetadata() {
		return columnMetadata;
	}
}

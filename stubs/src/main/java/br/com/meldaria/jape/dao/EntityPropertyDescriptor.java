// Stands in for the platform's br.com.meldaria.jape.dao.EntityPropertyDescriptor: how a field of an entity is stored.
package br.com.meldaria.jape.dao;

import br.com.meldaria.jape.metadata.EntityField;

public class EntityPropertyDescriptor {
	private final EntityField field;

	public EntityPropertyDescriptor(EntityField field) {
		this.field = field;
	}

	public EntityField getField() {
		return field;
	}

	private DBColumnMetadata columnMetadata;

	public EntityPropertyDescriptor(EntityField field, DBColumnMetadata columnMetadata) {
		this(field);
		this.columnMetadata = columnMetadata;
	}

	public DBColumnMetadata getColumnMetadata() {
		if (columnMetadata != null) {
			int type = field.getType();
			columnMetadata.setJapeType(type == EntityField.DATA_HORA ? 0 : type == EntityField.NUMERO ? 2 : 1);
		}
		return columnMetadata;
	}

	private boolean autoNumber;

	public EntityPropertyDescriptor(EntityField field, DBColumnMetadata columnMetadata, boolean autoNumber) {
		this(field, columnMetadata);
		this.autoNumber = autoNumber;
	}

	/** Whether the data layer numbers the field itself (the last, numeric column of the key). */
	public boolean isAutoNumber() {
		return autoNumber;
	}

	/** Whether the field is a calculated SQL expression: the dictionary here holds stored columns only. */
	public boolean isSqlExpression() {
		return false;
	}
}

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

	/** Whether the field is a calculated SQL expression: the dictionary here holds stored columns only. */
	public boolean isSqlExpression() {
		return false;
	}

	/** The column's type: 0 date and time, 1 text, 2 number. */
	public DBColumnMetadata getColumnMetadata() {
		int type = field.getType();
		return new DBColumnMetadata(type == EntityField.DATA_HORA ? 0 : type == EntityField.NUMERO ? 2 : 1);
	}
}

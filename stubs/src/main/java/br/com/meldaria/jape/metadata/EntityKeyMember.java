// Stands in for the platform's br.com.meldaria.jape.metadata.EntityKeyMember: a field of an entity's primary key.
package br.com.meldaria.jape.metadata;

public class EntityKeyMember {
	private final String fieldName;

	public EntityKeyMember(String fieldName) {
		this.fieldName = fieldName;
	}

	public String getFieldName() {
		return fieldName;
	}
}

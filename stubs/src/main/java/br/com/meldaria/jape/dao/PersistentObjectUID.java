// Stands in for the platform's br.com.meldaria.jape.dao.PersistentObjectUID: the fields that identify an entity's row (its key).
package br.com.meldaria.jape.dao;

public class PersistentObjectUID {
	private final EntityPropertyDescriptor[] fieldDescriptors;

	public PersistentObjectUID(EntityPropertyDescriptor[] fieldDescriptors) {
		this.fieldDescriptors = fieldDescriptors;
	}

	public EntityPropertyDescriptor[] getFieldDescriptors() {
		return fieldDescriptors.clone();
	}
}

// Stands in for the platform's br.com.meldaria.jape.metadata.EntityField: a field of an entity's dictionary.
package br.com.meldaria.jape.metadata;

public class EntityField {
	private final String name;

	public EntityField(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}
}

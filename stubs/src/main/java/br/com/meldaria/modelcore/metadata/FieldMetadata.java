// Stands in for the platform's br.com.meldaria.modelcore.metadata.FieldMetadata: a field's description in the data dictionary.
package br.com.meldaria.modelcore.metadata;

public class FieldMetadata {
	private final String name;
	private final String description;
	private final int size;

	public FieldMetadata(String name, String description, int size) {
		this.name = name;
		this.description = description;
		this.size = size;
	}

	public String getName() {
		return name;
	}

	public String getDescription() {
		return description;
	}

	public int getSize() {
		return size;
	}
}

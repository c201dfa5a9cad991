// Stands in for the platform's br.com.meldaria.modelcore.metadata.FieldMetadata: a field's description in the data dictionary.
package br.com.meldaria.modelcore.metadata;

import java.util.Collection;

public class FieldMetadata {
	private final String name;
	private final String description;
	private int size;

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

	private String userType;
	private Collection<Object> options = new java.util.ArrayList<Object>();

	public FieldMetadata(String name, String description, String userType, Collection<Object> options) {
		this.name = name;
		this.description = description;
		this.userType = userType;
		this.options = options;
	}

	/** The dictionary's type: I integer, F decimal, H date and time, S text. */
	public String getUserType() {
		return userType;
	}

	/** The field's options (value and label, from TDDOPC); empty for a free field. */
	public Collection<Object> getOptions() {
		return options;
	}

	/** A stored column, not a calculated field. */
	public boolean isCalculado() {
		return false;
	}
}

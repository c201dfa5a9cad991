// Stands in for the platform's br.com.meldaria.modelcore.metadata.FieldMetadata: a field as the data dictionary describes it.
package br.com.meldaria.modelcore.metadata;

import java.util.Collection;

public class FieldMetadata {
	private final String name;
	private final String description;
	private final String userType;
	private final Collection<Object> options;

	public FieldMetadata(String name, String description, String userType, Collection<Object> options) {
		this.name = name;
		this.description = description;
		this.userType = userType;
		this.options = options;
	}

	public String getName() {
		return name;
	}

	public String getDescription() {
		return description;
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

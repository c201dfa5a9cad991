// Stands in for the platform's br.com.meldaria.modelcore.metadata.FieldOption: one of the values a field of the data dictionary offers.
package br.com.meldaria.modelcore.metadata;

public class FieldOption {
	private final String value;
	private final String description;

	public FieldOption(String value, String description) {
		this.value = value;
		this.description = description;
	}

	public String getValue() {
		return value;
	}

	public String getDescription() {
		return description;
	}

	/** Whether the option is the field's default: the dictionary marks none here. */
	public boolean isDefault() {
		return false;
	}
}

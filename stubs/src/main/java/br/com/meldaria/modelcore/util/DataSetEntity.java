// Stands in for the platform's br.com.meldaria.modelcore.util.DataSetEntity: an entity of a screen's metadata, its fields' attributes by field number.
package br.com.meldaria.modelcore.util;

import java.math.BigDecimal;
import java.util.LinkedHashMap;
import java.util.Map;

public class DataSetEntity {
	private final Map<BigDecimal, Map<String, AtributoCampo>> attributesByField = new LinkedHashMap<BigDecimal, Map<String, AtributoCampo>>();

	/** Field number (the dictionary's NUCAMPO) to the field's attributes by name. */
	public Map<BigDecimal, Map<String, AtributoCampo>> getAttributesByField() {
		return attributesByField;
	}
}

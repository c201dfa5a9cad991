// Stands in for the platform's br.com.meldaria.jape.vo.VOProperty: one property of a value object, its name and value.
package br.com.meldaria.jape.vo;

public class VOProperty {
	private final String name;
	private final Object value;

	public VOProperty(String name, Object value) {
		this.name = name;
		this.value = value;
	}

	public String getName() {
		return name;
	}

	public Object getValue() {
		return value;
	}
}

// Stands in for the platform's br.com.meldaria.jape.metadata.EntityField: a field of an entity in the data dictionary.
package br.com.meldaria.jape.metadata;

public class EntityField {
	/** The dictionary's types: 0 date and time, 2 number, 3 text. */
	public static final int DATA_HORA = 0;
	public static final int NUMERO = 2;
	public static final int TEXTO = 3;

	private final String name;
	private final int type;

	public EntityField(String name, int type) {
		this.name = name;
		this.type = type;
	}

	public String getName() {
		return name;
	}

	public int getType() {
		return type;
	}
}

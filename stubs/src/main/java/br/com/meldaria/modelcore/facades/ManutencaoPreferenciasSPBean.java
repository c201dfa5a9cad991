// Stands in for the platform's br.com.meldaria.modelcore.facades.ManutencaoPreferenciasSPBean: the preferences (system parameters) screen; only its parameter description is used.
package br.com.meldaria.modelcore.facades;

public class ManutencaoPreferenciasSPBean {

	/** A system parameter as TSIPAR describes it: its key, type (TIPO) and description. */
	public static class Parameter {
		private final String key;
		private final String type;
		private final String description;

		public Parameter(String key, String type, String description) {
			this.key = key;
			this.type = type;
			this.description = description;
		}

		public String getKey() {
			return key;
		}

		public String getType() {
			return type;
		}

		public String getDescription() {
			return description;
		}
	}
}

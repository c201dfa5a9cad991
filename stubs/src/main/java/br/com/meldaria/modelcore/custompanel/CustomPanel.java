// Stands in for the platform's br.com.meldaria.modelcore.custompanel.CustomPanel: a custom panel of the product consult, written by a custom module.
package br.com.meldaria.modelcore.custompanel;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;

public interface CustomPanel {
	/** The panel's columns. */
	Metadados getMetadados(Map<String, Object> parameters) throws Exception;

	/** The panel's rows. */
	CustomPanelResult buildResult(Map<String, Object> parameters) throws Exception;

	/** The columns that a panel declares. */
	class Metadados {
		private final Collection<CustomPanelMetadados> metadados = new ArrayList<CustomPanelMetadados>();

		public Collection<CustomPanelMetadados> getMetadados() {
			return metadados;
		}
	}
}

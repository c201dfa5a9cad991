// Stands in for the platform's br.com.meldaria.modelcore.custompanel.CustomPanelResult: the rows of a custom panel.
package br.com.meldaria.modelcore.custompanel;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;

public class CustomPanelResult {
	private final Collection<Map<String, Object>> result = new ArrayList<Map<String, Object>>();

	/** Each row as its columns' values by name, in order. */
	public Collection<Map<String, Object>> getResult() {
		return result;
	}
}

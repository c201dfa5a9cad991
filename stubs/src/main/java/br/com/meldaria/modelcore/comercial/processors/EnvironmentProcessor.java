// Stands in for the platform's br.com.meldaria.modelcore.comercial.processors.EnvironmentProcessor: the variables and functions that a print template sees (plain stand-in: kept, not evaluated).
package br.com.meldaria.modelcore.comercial.processors;

import java.util.HashMap;
import java.util.Map;

public class EnvironmentProcessor {
	private final Map<String, Object> variables = new HashMap<String, Object>();

	public void addStaticFunctions(Class<?> functions) {
	}

	public void putVariable(String name, Object value) {
		variables.put(name, value);
	}
}

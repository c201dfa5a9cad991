// Stands in for the platform's br.com.meldaria.jape.util.JapeSessionContext: the properties of the current thread's service call.
package br.com.meldaria.jape.util;

import java.util.HashMap;
import java.util.Map;

public final class JapeSessionContext {
	private static final ThreadLocal<Map<String, Object>> PROPERTIES = new ThreadLocal<Map<String, Object>>() {
		@Override
		protected Map<String, Object> initialValue() {
			return new HashMap<String, Object>();
		}
	};

	private JapeSessionContext() {
	}

	public static void putProperty(String name, Object value) {
		PROPERTIES.get().put(name, value);
	}

	public static Object getProperty(String name) {
		return PROPERTIES.get().get(name);
	}

	public static void removeProperty(String name) {
		PROPERTIES.get().remove(name);
	}

	/** The property, which must be there. */
	public static Object getRequiredProperty(String name) throws br.com.meldaria.jape.PersistenceException {
		Object value = getProperty(name);
		if (value == null) {
			throw new br.com.meldaria.jape.PersistenceException("Propriedade da sessão não informada: " + name);
		}
		return value;
	}
}

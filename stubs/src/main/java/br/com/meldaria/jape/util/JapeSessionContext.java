// Stands in for the platform's br.com.meldaria.jape.util.JapeSessionContext: properties of the current data layer session.
package br.com.meldaria.jape.util;

import br.com.meldaria.jape.core.JapeSession;

public final class JapeSessionContext {
	private JapeSessionContext() {
	}

	public static void putProperty(String name, Object value) {
		JapeSession.putProperty(name, value);
	}

	public static Object getProperty(String name) {
		return JapeSession.getProperty(name);
	}

	public static void removeProperty(String name) {
		JapeSession.getProperties().remove(name);
	}
}

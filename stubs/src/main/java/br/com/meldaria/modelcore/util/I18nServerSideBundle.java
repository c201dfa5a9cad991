// Stands in for the platform's br.com.meldaria.modelcore.util.I18nServerSideBundle: the server's translated messages, by key and class.
package br.com.meldaria.modelcore.util;

/** No message bundle ships with the project, so a message is its key. */
public final class I18nServerSideBundle {
	private I18nServerSideBundle() {
	}

	public static String getString(String key, Class<?> base) {
		return key;
	}
}

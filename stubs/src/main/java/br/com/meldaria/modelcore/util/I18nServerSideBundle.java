// Stands in for the platform's br.com.meldaria.modelcore.util.I18nServerSideBundle: the server's translated messages, by key and class.
package br.com.meldaria.modelcore.util;

/** No message bundle ships with the project, so a message is its key. */
public final class I18nServerSideBundle {
	private I18nServerSideBundle() {
	}

	public static String getString(String key, Class<?> base) {
		return key;
	}

	/** The key followed by the message's arguments. */
	public static String getString(String key, Class<?> base, Object[] args) {
		StringBuilder message = new StringBuilder(key);
		for (int i = 0; args != null && i < args.length; i++) {
			message.append(i == 0 ? ": " : ", ").append(args[i]);
		}
		return message.toString();
	}

	public static IllegalArgumentException buildIllegalArgumentException(String key, Class<?> base) {
		return new IllegalArgumentException(getString(key, base));
	}

	public static IllegalArgumentException buildIllegalArgumentException(String key, Class<?> base, Object[] args) {
		return new IllegalArgumentException(getString(key, base, args));
	}

	public static br.com.meldaria.modelcore.MGEModelException buildMGEModelException(String key, Class<?> base) {
		return new br.com.meldaria.modelcore.MGEModelException(getString(key, base));
	}
}

// Stands in for the platform's br.com.meldaria.modelcore.util.I18nManager: the translations of the screens' texts (plain stand-in: each text is its default).
package br.com.meldaria.modelcore.util;

import br.com.meldaria.jape.dao.JdbcWrapper;

public class I18nManager {
	private static final I18nManager INSTANCE = new I18nManager();

	public static I18nManager getInstance() {
		return INSTANCE;
	}

	/** The text of the key in the user's language: here, the default text. */
	public String getDescricao(JdbcWrapper jdbc, String key, String defaultText) throws Exception {
		return defaultText;
	}
}

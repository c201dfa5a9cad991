// Stands in for the platform's br.com.meldaria.modelcore.util.I18nManager: the translated messages; plain stand-in, each message is its default text.
package br.com.meldaria.modelcore.util;

import br.com.meldaria.jape.dao.JdbcWrapper;

public class I18nManager {
	private static final I18nManager INSTANCE = new I18nManager();

	public static I18nManager getInstance() {
		return INSTANCE;
	}

	public String getDescricao(JdbcWrapper jdbc, String key, String defaultText) {
		return defaultText;
	}
}

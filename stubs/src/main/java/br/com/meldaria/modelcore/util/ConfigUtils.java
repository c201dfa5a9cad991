// Stands in for the platform's br.com.meldaria.modelcore.util.ConfigUtils: a user's stored screen configurations (XML), kept in table TSICFG.
package br.com.meldaria.modelcore.util;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.ConnectionProvider;

import com.meldaria.util.XMLUtils;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.jdom.Element;

/** A configuration is the TSICFG row of its key (CHAVE) and user (CODUSU); CONFIG holds its XML text. */
public final class ConfigUtils {
	private ConfigUtils() {
	}

	public static Element getConfigAsXML(BigDecimal codUsu, String chave) throws Exception {
		String sql = "SELECT CONFIG FROM TSICFG WHERE CHAVE = ? AND CODUSU = ?";
		try (PreparedStatement ps = ConnectionProvider.getConnection().prepareStatement(sql)) {
			ps.setString(1, chave);
			ps.setBigDecimal(2, codUsu);
			try (ResultSet rs = ps.executeQuery()) {
				String text = rs.next() ? rs.getString(1) : null;
				return text == null || text.trim().isEmpty() ? null : XMLUtils.stringToElement(text);
			}
		}
	}

	/** With restaurar, the stored configuration is dropped and null returned, so that the caller's default comes back. */
	public static Element getConfigAsXML(BigDecimal codUsu, String chave, boolean restaurar) throws Exception {
		if (restaurar) {
			deleteConfig(null, codUsu, chave);
			return null;
		}
		return getConfigAsXML(codUsu, chave);
	}

	public static void salvarConfig(BigDecimal codUsu, String chave, Element config) throws Exception {
		salvarConfig(codUsu, chave, config == null ? null : XMLUtils.elementToString(config));
	}

	public static void salvarConfig(BigDecimal codUsu, String chave, String config) throws Exception {
		deleteConfig(null, codUsu, chave);
		try (PreparedStatement ps = ConnectionProvider.getConnection().prepareStatement("INSERT INTO TSICFG (CHAVE, CODUSU, CONFIG) VALUES (?, ?, ?)")) {
			ps.setString(1, chave);
			ps.setBigDecimal(2, codUsu);
			ps.setString(3, config);
			ps.executeUpdate();
		}
	}

	public static void deleteConfig(EntityFacade facade, BigDecimal codUsu, String chave) throws Exception {
		try (PreparedStatement ps = ConnectionProvider.getConnection().prepareStatement("DELETE FROM TSICFG WHERE CHAVE = ? AND CODUSU = ?")) {
			ps.setString(1, chave);
			ps.setBigDecimal(2, codUsu);
			ps.executeUpdate();
		}
	}
}

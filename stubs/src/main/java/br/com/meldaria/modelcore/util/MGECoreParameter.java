// Stands in for the platform's br.com.meldaria.modelcore.util.MGECoreParameter: system parameters, read from table TSIPAR.
package br.com.meldaria.modelcore.util;

import br.com.meldaria.jape.core.ConnectionProvider;
import br.com.meldaria.jape.core.EntityStore;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

/**
 * A parameter is a TSIPAR row by CHAVE, the user's own (CODUSU) before the global one (CODUSU 0).
 * TIPO says which column holds its value: I INTEIRO, F NUMDEC, L LOGICO (S/N, read as Boolean),
 * D DATA, anything else TEXTO.
 */
public final class MGECoreParameter {
	public MGECoreParameter() {
	}

	public static Object getParameter(String key) throws Exception {
		return getParameter(key, 0);
	}

	public static Object getParameter(String key, int codUsu) throws Exception {
		key = chaveDe(key);
		String sql = "SELECT TIPO, TEXTO, INTEIRO, NUMDEC, LOGICO, DATA FROM TSIPAR WHERE CHAVE = ? AND CODUSU IN (?, 0) ORDER BY CODUSU DESC";
		try (PreparedStatement ps = ConnectionProvider.getConnection().prepareStatement(sql)) {
			ps.setString(1, key);
			ps.setInt(2, codUsu);
			try (ResultSet rs = ps.executeQuery()) {
				if (!rs.next()) {
					return null;
				}
				String tipo = rs.getString("TIPO");
				if ("I".equals(tipo)) {
					return rs.getBigDecimal("INTEIRO");
				} else if ("F".equals(tipo)) {
					return rs.getBigDecimal("NUMDEC");
				} else if ("L".equals(tipo)) {
					return "S".equals(rs.getString("LOGICO"));
				} else if ("D".equals(tipo)) {
					return rs.getTimestamp("DATA");
				}
				return rs.getString("TEXTO");
			}
		}
	}

	public static boolean getParameterAsBoolean(String key) throws Exception {
		Object value = getParameter(key);
		return value instanceof Boolean ? (Boolean) value : value != null && "S".equals(value.toString());
	}

	public static int getParameterAsInt(String key) throws Exception {
		BigDecimal value = br.com.meldaria.jape.vo.DynamicVOPojo.toBigDecimal(getParameter(key));
		return value == null ? 0 : value.intValue();
	}

	public static String getParameterAsString(String key) throws Exception {
		Object value = getParameter(key);
		return value == null ? null : String.valueOf(EntityStore.readValue(value));
	}

	/** The parameter for the user; the value comes typed by its row, whatever type is asked for. */
	public Object getParameter(String key, int tipo, int codUsu) {
		try {
			return getParameter(key, codUsu);
		} catch (Exception e) {
			throw new IllegalStateException(e.getMessage(), e);
		}
	}

	private static java.util.Properties chaves;

	/**
	 * The TSIPAR key of a parameter that the code reads under a longer name
	 * (mge-parameters.properties: name = CHAVE); any other name is its own key.
	 */
	static synchronized String chaveDe(String nome) throws java.io.IOException {
		if (chaves == null) {
			chaves = new java.util.Properties();
			try (java.io.InputStream in = MGECoreParameter.class.getResourceAsStream("/mge-parameters.properties")) {
				if (in != null) {
					chaves.load(in);
				}
			}
		}
		return chaves.getProperty(nome, nome).trim();
	}

	/** The parameter's description by its TSIPAR row (global, user 0); null when there is none. */
	public static br.com.meldaria.modelcore.facades.ManutencaoPreferenciasSPBean.Parameter getParameterInfo(String key) throws Exception {
		key = chaveDe(key);
		try (PreparedStatement ps = ConnectionProvider.getConnection().prepareStatement("SELECT TIPO, DESCRICAO FROM TSIPAR WHERE CHAVE = ? AND CODUSU = 0")) {
			ps.setString(1, key);
			try (ResultSet rs = ps.executeQuery()) {
				return rs.next() ? new br.com.meldaria.modelcore.facades.ManutencaoPreferenciasSPBean.Parameter(key, rs.getString("TIPO"), rs.getString("DESCRICAO")) : null;
			}
		}
	}

	/** Writes the global value (user 0) of the parameter into its column (TEXTO, INTEIRO, NUMDEC, LOGICO or DATA). */
	public static void saveParameter(String key, String campo, Object value, String tipo, String descricao) throws Exception {
		try (PreparedStatement ps = ConnectionProvider.getConnection().prepareStatement("MERGE INTO TSIPAR (CHAVE, CODUSU, TIPO, DESCRICAO, " + campo + ") KEY (CHAVE, CODUSU) VALUES (?, 0, ?, ?, ?)")) {
			ps.setString(1, chaveDe(key));
			ps.setString(2, tipo);
			ps.setString(3, descricao);
			ps.setObject(4, value);
			ps.executeUpdate();
		}
	}
}

// Stands in for the platform's br.com.meldaria.modelcore.comercial.util.TipoOperacaoUtils: facts about the operation types (TOP).
package br.com.meldaria.modelcore.comercial.util;

import br.com.meldaria.jape.core.ConnectionProvider;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.LinkedHashMap;
import java.util.Map;

public final class TipoOperacaoUtils {
	private TipoOperacaoUtils() {
	}

	/** The movement types, value to description: the options of TGFTOP.TIPMOV in the data dictionary (TDDCAM, TDDOPC). */
	public static Map<String, String> getTiposMovimento() throws Exception {
		Map<String, String> tipos = new LinkedHashMap<String, String>();
		String sql = "SELECT O.VALOR, O.OPCAO FROM TDDOPC O JOIN TDDCAM C ON C.NUCAMPO = O.NUCAMPO WHERE C.NOMETAB = 'TGFTOP' AND C.NOMECAMPO = 'TIPMOV' ORDER BY O.VALOR";
		try (PreparedStatement ps = ConnectionProvider.getConnection().prepareStatement(sql); ResultSet rs = ps.executeQuery()) {
			while (rs.next()) {
				tipos.put(rs.getString(1), rs.getString(2));
			}
		}
		return tipos;
	}
}

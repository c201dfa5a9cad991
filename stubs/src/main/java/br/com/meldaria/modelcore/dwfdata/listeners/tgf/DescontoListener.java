// Stands in for the platform's br.com.meldaria.modelcore.dwfdata.listeners.tgf.DescontoListener: the discounts' persistence listener; its session flag and its next promotion number.
package br.com.meldaria.modelcore.dwfdata.listeners.tgf;

import br.com.meldaria.jape.dao.JdbcWrapper;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

public class DescontoListener {
	/** The session property that tells the listener to leave the rows alone. */
	public static final String IGNORE = "DescontoListener.IGNORE";

	/** The next promotion number: the greatest of TGFDES plus one. */
	public static BigDecimal getProximoNumeroPromocao(JdbcWrapper jdbc) throws Exception {
		try (PreparedStatement ps = jdbc.getPreparedStatement("SELECT COALESCE(MAX(NUPROMOCAO), 0) + 1 FROM TGFDES"); ResultSet rs = ps.executeQuery()) {
			rs.next();
			return rs.getBigDecimal(1);
		}
	}
}

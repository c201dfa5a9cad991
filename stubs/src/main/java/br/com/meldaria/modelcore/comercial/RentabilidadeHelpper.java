// Stands in for the platform's br.com.meldaria.modelcore.comercial.RentabilidadeHelpper: the profitability engine's queries over the notes (plain stand-in: its query reads the confirmed notes' items; no cost or margin is computed).
package br.com.meldaria.modelcore.comercial;

import br.com.meldaria.jape.dao.JdbcWrapper;

public class RentabilidadeHelpper {
	private boolean usarTGFVEN;

	public void setUsarTGFVEN(boolean usarTGFVEN) {
		this.usarTGFVEN = usarTGFVEN;
	}

	/**
	 * The profitability query with the caller's fields (each starting with a comma) and extra
	 * tables (each starting with a comma): the confirmed notes' items (TGFCAB, ITE, PRO, A the
	 * partner, TGFTOP, VCA, TGFVEN), with the engine's cost and margin columns at zero, ready for " AND ..." conditions.
	 */
	public StringBuffer parseQueryRentabilidade(JdbcWrapper jdbc, String campos, String from) throws Exception {
		StringBuffer sql = new StringBuffer("SELECT ").append(campos.trim().replaceFirst("^,", ""));
		// The engine's cost and margin columns: none computed here.
		sql.append(", 0 AS PARTCUSTOFIXO, 0 AS CUSTOVARIAVEL, 0 AS CUSTOGERENCIAL, 0 AS LUCRO, 0 AS MARGEMCONTRIB");
		sql.append(" FROM TGFCAB INNER JOIN TGFITE ITE ON ITE.NUNOTA = TGFCAB.NUNOTA");
		sql.append(" INNER JOIN TGFPRO PRO ON PRO.CODPROD = ITE.CODPROD");
		sql.append(" INNER JOIN TGFPAR A ON A.CODPARC = TGFCAB.CODPARC");
		sql.append(" INNER JOIN TGFTOP ON TGFTOP.CODTIPOPER = TGFCAB.CODTIPOPER AND TGFTOP.DHALTER = TGFCAB.DHTIPOPER");
		sql.append(" INNER JOIN VGFCAB VCA ON VCA.NUNOTA = TGFCAB.NUNOTA");
		if (usarTGFVEN) {
			sql.append(" LEFT JOIN TGFVEN ON TGFVEN.CODVEND = TGFCAB.CODVEND");
		}
		if (from != null) {
			sql.append(" ").append(from);
		}
		return sql.append(" WHERE TGFCAB.STATUSNOTA = 'L'");
	}

	/** Which of the notes' dates and parameters bound the taxes of the period: no taxes are read here. */
	public void setCamposDataImpostos(String campoData, String parametroInicial, String parametroFinal, boolean usaDataHora) {
	}

	/** The period's sales value (VALORVENDA) and profit (LUCRO, zero: no cost is computed). */
	public StringBuffer parseQueryRentabilidade(JdbcWrapper jdbc) throws Exception {
		return parseQueryRentabilidade(jdbc, ", SUM((ITE.VLRTOT - COALESCE(ITE.VLRDESC, 0)) * VCA.INDITENS) AS VALORVENDA, 0 AS LUCRO", null);
	}

	/** The profitability query with the caller's fields (each starting with a comma) and no extra tables. */
	public StringBuffer parseQueryRentabilidade(JdbcWrapper jdbc, String campos) throws Exception {
		return parseQueryRentabilidade(jdbc, campos, null);
	}
}

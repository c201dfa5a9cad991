// Stands in for the platform's br.com.meldaria.modelcore.comercial.RentabilidadeHelpper: the profitability engine's queries over the notes (plain stand-in: its query reads the confirmed notes' items; no cost or margin is computed).
package br.com.meldaria.modelcore.comercial;

import br.com.meldaria.jape.dao.JdbcWrapper;

public class RentabilidadeHelpper {
	private boolean usarTGFVEN;

	public void setUsarTGFVEN(boolean usarTGFVEN) {
		this.usarTGFVEN = usarTGFVEN;
	}

	/**
	 * The profitability query: the engine's own columns (profit, contribution margin, fixed,
	 * variable and managerial costs: zero, no cost is computed), then the caller's fields (each
	 * starting with a comma), over the confirmed notes' items (TGFCAB, ITE, PRO, A the partner,
	 * TGFTOP, VCA, TGFVEN) and the extra tables (each starting with a comma), ready for " AND ..."
	 * conditions.
	 */
	public StringBuffer parseQueryRentabilidade(JdbcWrapper jdbc, String campos, String from) throws Exception {
		StringBuffer sql = new StringBuffer("SELECT 0 AS LUCRO, 0 AS MARGEMCONTRIB, 0 AS PARTCUSTOFIXO, 0 AS CUSTOVARIAVEL, 0 AS CUSTOGERENCIAL, 0 AS CUSTOFIXO").append(campos);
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
		return parseQueryRentabilidade(jdbc, ", SUM((ITE.VLRTOT - COALESCE(ITE.VLRDESC, 0)) * VCA.INDITENS) AS VALORVENDA", null);
	}

	/** The profitability query with the caller's fields (each starting with a comma) and no extra tables. */
	public StringBuffer parseQueryRentabilidade(JdbcWrapper jdbc, String campos) throws Exception {
		return parseQueryRentabilidade(jdbc, campos, null);
	}

	// ---- the turnover consolidation's pieces of SQL

	/** The core's margin column: zero. */
	public String getSQLMargem(JdbcWrapper jdbc, boolean consolidacao) throws Exception {
		return ", 0 AS MARGEMCONTRIB";
	}

	/** The core's variable cost column: zero. */
	public String getSQLCustoVar(JdbcWrapper jdbc, boolean consolidacao) throws Exception {
		return "0 AS CUSTOVARIAVEL";
	}

	/** The core's profit column: zero. */
	public String getSQLLucro(JdbcWrapper jdbc, boolean consolidacao) throws Exception {
		return ", 0 AS LUCRO";
	}

	/** No commission by sale type is configured here. */
	public boolean temComissaoTPV() throws Exception {
		return false;
	}

	/** No region by partner is configured here. */
	public boolean temRegiaoPorParceiro() throws Exception {
		return false;
	}

	/** No region by seller is configured here. */
	public boolean temRegiaoPorVendedor() throws Exception {
		return false;
	}

	/** The sellers' table is not needed by the columns above. */
	public boolean podeEliminarTGFVEN() throws Exception {
		return true;
	}

	/** The core's choice of cost (by company, local, control) is not applied to the query here. */
	public void arrumarQueryCustoPor(StringBuffer sql) throws Exception {
	}

	public void arrumarQueryCustoPor(StringBuffer sql, String aliasItem, String aliasCusto) throws Exception {
	}
}

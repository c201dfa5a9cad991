// Stands in for the platform's br.com.meldaria.modelcore.comercial.gerenteonline.MargemContribuicaoHelper: the contribution-margin engine (a plain stand-in: no taxes joined, margins of zero).
package br.com.meldaria.modelcore.comercial.gerenteonline;

import br.com.meldaria.jape.dao.JdbcWrapper;

public class MargemContribuicaoHelper {
	public MargemContribuicaoHelper(JdbcWrapper jdbc) {
	}

	/** The join of the items' taxes: none. */
	public static String getLeftJoinImpostos() {
		return "";
	}

	/** The profit column of the goals' query: zero. */
	public String buildLucro() {
		return "0 AS VALOR";
	}

	/** The margin column of the goals' query: zero. */
	public String buildMargem() {
		return "0 AS VALOR";
	}

	public MargemContribuicaoHelper(JdbcWrapper jdbc, GerenteOnLineConfig config) {
	}

	public void setBuscarCompras(boolean buscarCompras) {
	}

	/** The margins of the period: none. */
	public java.util.Map<String, java.util.Map> getMargemContribuicao(GerenteOnLineConfig config, java.sql.Timestamp inicio, java.sql.Timestamp fim, String agrupamento) throws Exception {
		return new java.util.HashMap<String, java.util.Map>();
	}

	/** The join of the notes' several commissions: none. */
	public static String getLeftJoinComissaoMultipla() {
		return "";
	}
}

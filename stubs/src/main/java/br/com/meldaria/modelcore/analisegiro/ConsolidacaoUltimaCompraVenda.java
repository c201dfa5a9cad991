// Stands in for the platform's br.com.meldaria.modelcore.analisegiro.ConsolidacaoUltimaCompraVenda: the core's consolidation of each product's last purchase and sale (plain stand-in).
package br.com.meldaria.modelcore.analisegiro;

import br.com.meldaria.jape.dao.JdbcWrapper;

public class ConsolidacaoUltimaCompraVenda {

	/** The core's cleaning of the consolidated months: not run here. */
	public static void limparUltCompraVenda(JdbcWrapper jdbc, int mesesRetroagir) throws Exception {
	}

	/** The core's cleaning of all consolidated months: not run here. */
	public static void limparUltCompraVenda(JdbcWrapper jdbc) throws Exception {
	}

	/** The core's consolidation: not run here. */
	public static void consolidaUltCompraVenda(JdbcWrapper jdbc) throws Exception {
	}
}

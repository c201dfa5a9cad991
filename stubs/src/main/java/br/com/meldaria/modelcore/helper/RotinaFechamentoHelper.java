// Stands in for the platform's br.com.meldaria.modelcore.helper.RotinaFechamentoHelper: marks the accounting closing routine running on the connection (plain stand-in: marks nothing).
package br.com.meldaria.modelcore.helper;

import br.com.meldaria.jape.dao.JdbcWrapper;

public final class RotinaFechamentoHelper {
	private RotinaFechamentoHelper() {
	}

	/** The platform's closing-routine flag of the session: not kept here. */
	public static void setRotinaFechamentoCtb(JdbcWrapper jdbc, String rotina) throws Exception {
	}
}

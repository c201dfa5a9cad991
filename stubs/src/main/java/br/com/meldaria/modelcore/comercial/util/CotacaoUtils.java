// Stands in for the platform's br.com.meldaria.modelcore.comercial.util.CotacaoUtils: the core's rules of purchase quotations (plain stand-in).
package br.com.meldaria.modelcore.comercial.util;

import br.com.meldaria.jape.dao.JdbcWrapper;

import java.math.BigDecimal;

import org.jdom.Element;

public final class CotacaoUtils {
	private CotacaoUtils() {
	}

	/** The core's check of the items against other open quotations: not run here. */
	public static void validaItensCotacaoConflitantes(JdbcWrapper jdbc, String origem, Element itensElem, BigDecimal codEmp) throws Exception {
	}
}

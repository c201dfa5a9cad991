// Stands in for the platform's br.com.meldaria.modelcore.financeiro.util.FinanceiroUtils: the financial titles' rules (plain stand-in).
package br.com.meldaria.modelcore.financeiro.util;

import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.comercial.LiberacaoSolicitada;

import java.math.BigDecimal;

public final class FinanceiroUtils {
	private FinanceiroUtils() {
	}

	/** A release that a rule asked for. */
	public static class Liberacao {
		public LiberacaoSolicitada getLiberacaoSolicitada() {
			return null;
		}
	}

	/** No discount needs a release. */
	public static Liberacao validarDesconto(DynamicVO finVO, BigDecimal codUsu) throws Exception {
		return null;
	}
}

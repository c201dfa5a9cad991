// Stands in for the platform's br.com.meldaria.modelcore.comercial.util.PlanejamentoProducaoUtil: the core's adjustment of a production plan's composition (plain stand-in).
package br.com.meldaria.modelcore.comercial.util;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.vo.DynamicVO;

public final class PlanejamentoProducaoUtil {
	private PlanejamentoProducaoUtil() {
	}

	/** The core would adjust the plan's composition items: they are left as they are here. */
	public static void ajustaItensComposicaoPlanejamento(EntityFacade dwfFacade, DynamicVO planejamentoVO) throws Exception {
	}

	/** The core's ideal quantity of the raw material (its multiples): the quantity as it is here. */
	public static java.math.BigDecimal getQtdIdeal(EntityFacade dwfFacade, java.math.BigDecimal qtd, java.math.BigDecimal codMatPrima) throws Exception {
		return qtd;
	}
}

// Stands in for the platform's br.com.meldaria.modelcore.util.MGEComercialUtil: the commercial engine's utilities (plain stand-in).
package br.com.meldaria.modelcore.util;

import br.com.meldaria.jape.vo.DynamicVO;

public class MGEComercialUtil {
	/** Prices the note's item by the pricing rules: no rule is applied, the item keeps its values. */
	public static void precificaItemNota(DynamicVO notaVO, DynamicVO itemVO) throws Exception {
	}
}

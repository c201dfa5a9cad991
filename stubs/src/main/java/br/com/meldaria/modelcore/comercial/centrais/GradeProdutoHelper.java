// Stands in for the platform's br.com.meldaria.modelcore.comercial.centrais.GradeProdutoHelper: the core's product grids (plain stand-in).
package br.com.meldaria.modelcore.comercial.centrais;

import br.com.meldaria.jape.vo.DynamicVO;

public class GradeProdutoHelper {
	/** The core would check the item against the product's standard grid: no grid, nothing refused. */
	public static void validarGradePadrao(DynamicVO itemVO, DynamicVO cabVO) throws Exception {
	}
}

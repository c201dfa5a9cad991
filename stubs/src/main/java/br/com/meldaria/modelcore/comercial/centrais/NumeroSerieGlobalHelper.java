// Stands in for the platform's br.com.meldaria.modelcore.comercial.centrais.NumeroSerieGlobalHelper: the core's global serial numbers (plain stand-in).
package br.com.meldaria.modelcore.comercial.centrais;

import br.com.meldaria.jape.vo.DynamicVO;

public class NumeroSerieGlobalHelper {

	public static boolean usaSerieGlobal() throws Exception {
		return false;
	}

	public static boolean produtoUsaSerieGlobal(DynamicVO prodVO) throws Exception {
		return false;
	}
}

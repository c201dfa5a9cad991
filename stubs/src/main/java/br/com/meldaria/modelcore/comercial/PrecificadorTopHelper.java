// Stands in for the platform's br.com.meldaria.modelcore.comercial.PrecificadorTopHelper: the core's pricing by operation type (plain stand-in).
package br.com.meldaria.modelcore.comercial;

import java.math.BigDecimal;
import java.util.Map;

public class PrecificadorTopHelper {

	/** Whether the operation type has price tables of its own: not here. */
	public static boolean topTemTabelaDePreco(BigDecimal codTipOper) throws Exception {
		return false;
	}

	public static Map<String, BigDecimal> getTabelasPrecoPorTipo(BigDecimal codTipOper, BigDecimal codEmp, BigDecimal codProj) throws Exception {
		return null;
	}
}

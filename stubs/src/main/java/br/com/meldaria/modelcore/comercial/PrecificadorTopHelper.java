// Stands in for the platform's br.com.meldaria.modelcore.comercial.PrecificadorTopHelper: the pricing by operation type engine (plain stand-in).
package br.com.meldaria.modelcore.comercial;

import java.math.BigDecimal;
import java.util.Map;

public class PrecificadorTopHelper {

	/** Whether the operation type has price tables of its own: not here. */
	public static boolean topTemTabelaDePreco(BigDecimal codTipOper) throws Exception {
		return false;
	}

	public void setCodEmp(java.math.BigDecimal p0) throws Exception {
	}

	public void setCodProj(java.math.BigDecimal p0) throws Exception {
	}

	public java.math.BigDecimal getTabelaPrecoPelaTop() throws Exception {
		return null;
	}

	public PrecificadorTopHelper(java.math.BigDecimal codTipOper) {
	}

	public static Map<String, BigDecimal> getTabelasPrecoPorTipo(BigDecimal codTipOper, BigDecimal codEmp, BigDecimal codProj) throws Exception {
		return null;
	}
}

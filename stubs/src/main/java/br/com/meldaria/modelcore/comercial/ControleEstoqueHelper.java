// Stands in for the platform's br.com.meldaria.modelcore.comercial.ControleEstoqueHelper: the stock control engine (plain stand-in).
package br.com.meldaria.modelcore.comercial;

public class ControleEstoqueHelper {
	public static class ControleEstoqueInfo {
	}

	public static Object getControleInfo(java.math.BigDecimal p0, java.math.BigDecimal p1) throws Exception {
		return null;
	}
}

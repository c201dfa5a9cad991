// Stands in for the platform's br.com.meldaria.modelcore.comercial.ControleEstoqueHelper: the stock control engine (plain stand-in).
package br.com.meldaria.modelcore.comercial;

public class ControleEstoqueHelper {
	/** How a product's stock is controlled. */
	public static class ControleEstoqueInfo {
		public String tipContEst;
		public boolean usaDataFab;
		public boolean usaDataVal;
	}

	/** The product's stock control at the company: none known (no kind, no dates asked for). */
	public static br.com.meldaria.modelcore.comercial.ControleEstoqueHelper.ControleEstoqueInfo getControleInfo(java.math.BigDecimal p0, java.math.BigDecimal p1) throws Exception {
		return new ControleEstoqueInfo();
	}
}

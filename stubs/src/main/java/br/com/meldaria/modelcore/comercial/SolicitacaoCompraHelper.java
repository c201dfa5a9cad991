// Stands in for the platform's br.com.meldaria.modelcore.comercial.SolicitacaoCompraHelper: the purchase request engine (plain stand-in).
package br.com.meldaria.modelcore.comercial;

public class SolicitacaoCompraHelper {
	public static java.math.BigDecimal incluirSolicitacao(java.math.BigDecimal p0, java.math.BigDecimal p1, boolean p2, boolean p3) throws Exception {
		return null;
	}

	public static java.math.BigDecimal incluirSolicitacao(java.math.BigDecimal p0, java.math.BigDecimal p1, java.math.BigDecimal p2, boolean p3, boolean p4) throws Exception {
		return null;
	}
}

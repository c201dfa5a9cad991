// Stands in for the platform's br.com.meldaria.modelcore.comercial.util.LoteInfoUtil: the batch information rules (plain stand-in).
package br.com.meldaria.modelcore.comercial.util;

public class LoteInfoUtil {
	public static class EstoqueLoteInfo {
	}

	public static Object buildXMLEstruturaCampos(java.math.BigDecimal p0, br.com.meldaria.jape.EntityFacade p1, Object p2) throws Exception {
		return null;
	}
}

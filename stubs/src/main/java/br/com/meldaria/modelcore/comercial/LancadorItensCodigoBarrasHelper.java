// Stands in for the platform's br.com.meldaria.modelcore.comercial.LancadorItensCodigoBarrasHelper: the item entry by barcode engine (plain stand-in).
package br.com.meldaria.modelcore.comercial;

public class LancadorItensCodigoBarrasHelper {
	public Object getProdutoPorCodigoBarras(String p0, java.math.BigDecimal p1, java.sql.Timestamp p2, String p3, java.math.BigDecimal p4) throws Exception {
		return null;
	}

	public static class ProcessadorCodigoBarra {
	}

	public static class MalformedBarcode {
	}
}

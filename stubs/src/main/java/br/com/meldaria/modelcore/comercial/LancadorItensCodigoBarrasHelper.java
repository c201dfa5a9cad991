// Stands in for the platform's br.com.meldaria.modelcore.comercial.LancadorItensCodigoBarrasHelper: the item entry by barcode engine (plain stand-in).
package br.com.meldaria.modelcore.comercial;

public class LancadorItensCodigoBarrasHelper {
	public org.jdom.Element getProdutoPorCodigoBarras(String p0, java.math.BigDecimal p1, java.sql.Timestamp p2, String p3, java.math.BigDecimal p4) throws Exception {
		return null;
	}

	public static class ProcessadorCodigoBarra {
		public java.util.Map parseCodigoBarras(String p0, java.sql.Timestamp p1) throws Exception {
			return null;
		}

		public ProcessadorCodigoBarra(br.com.meldaria.jape.EntityFacade dwfFacade) {
		}
	}

	public static class MalformedBarcode extends Exception {
		private static final long serialVersionUID = 1L;
	}

	public LancadorItensCodigoBarrasHelper(br.com.meldaria.ws.ServiceContext ctx) {
	}
}

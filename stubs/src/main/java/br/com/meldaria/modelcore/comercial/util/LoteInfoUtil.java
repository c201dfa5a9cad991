// Stands in for the platform's br.com.meldaria.modelcore.comercial.util.LoteInfoUtil: the batch information rules (plain stand-in).
package br.com.meldaria.modelcore.comercial.util;

/**
 * Every method here ignores its arguments and gives null, and the constructor keeps none of its
 * values.
 */
public class LoteInfoUtil {
	public static class EstoqueLoteInfo {
		public Object setStatusLote(String p0) throws Exception {
			return null;
		}

		public Object putInformacaoAdicional(String p0, String p1) throws Exception {
			return null;
		}

		public Object setCodParc(java.math.BigDecimal p0) throws Exception {
			return null;
		}

		public Object setTipoEstoque(String p0) throws Exception {
			return null;
		}

		public EstoqueLoteInfo(java.math.BigDecimal codEmp, java.math.BigDecimal codProd, java.math.BigDecimal codLocal, String controle) {
		}
	}

	public static org.jdom.Element buildXMLEstruturaCampos(java.math.BigDecimal p0, br.com.meldaria.jape.EntityFacade p1, Object p2) throws Exception {
		return null;
	}

	public static Object salvarLoteInfo(EstoqueLoteInfo p0, br.com.meldaria.jape.EntityFacade p1) throws Exception {
		return null;
	}

	public static org.jdom.Element getEstruturaInfo(EstoqueLoteInfo p0, boolean p1, br.com.meldaria.jape.EntityFacade p2) throws Exception {
		return null;
	}
}

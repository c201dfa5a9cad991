// Stands in for the platform's br.com.meldaria.modelcore.comercial.CamposCalculadosItemNota: the calculated fields of a note's item (plain stand-in).
package br.com.meldaria.modelcore.comercial;

public class CamposCalculadosItemNota {
	public static java.util.Map buscaInfoProdutoPelaReferencia(String p0, boolean p1, boolean p2, java.math.BigDecimal p3) throws Exception {
		return new java.util.HashMap();
	}

	public static java.util.Map buscaInfoProdutoPelaRefFornecedor(String p0) throws Exception {
		return new java.util.HashMap();
	}

	public static java.util.Map buscaReferenciaDoProduto(java.math.BigDecimal p0) throws Exception {
		return new java.util.HashMap();
	}
}

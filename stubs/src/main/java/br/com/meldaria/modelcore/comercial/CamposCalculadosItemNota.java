// Stands in for the platform's br.com.meldaria.modelcore.comercial.CamposCalculadosItemNota: the calculated fields of a note's item (plain stand-in).
package br.com.meldaria.modelcore.comercial;

public class CamposCalculadosItemNota {
	/** The product of a barcode (TGFBAR) or reference (TGFPRO.REFERENCIA) with its unit and status; none found, empty. */
	public static java.util.Map buscaInfoProdutoPelaReferencia(String p0, boolean p1, boolean p2, java.math.BigDecimal p3) throws Exception {
		java.util.Map info = new java.util.HashMap();
		Object codProd = br.com.meldaria.jape.sql.NativeSql.getColumnValue("CODPROD", "TGFBAR", "CODBARRA = ?", p0);
		if (codProd == null) {
			codProd = br.com.meldaria.jape.sql.NativeSql.getColumnValue("MIN(CODPROD)", "TGFPRO", "REFERENCIA = ?", p0);
		}
		if (codProd != null) {
			info.put("CODPROD", codProd);
			info.put("CODVOL", br.com.meldaria.jape.sql.NativeSql.getColumnValue("CODVOL", "TGFPRO", "CODPROD = ?", codProd));
			info.put("ATIVO", br.com.meldaria.jape.sql.NativeSql.getColumnValue("NVL(ATIVO, 'S')", "TGFPRO", "CODPROD = ?", codProd));
		}
		return info;
	}

	public static java.util.Map buscaInfoProdutoPelaRefFornecedor(String p0) throws Exception {
		return new java.util.HashMap();
	}

	public static java.util.Map buscaReferenciaDoProduto(java.math.BigDecimal p0) throws Exception {
		return new java.util.HashMap();
	}
}

// Stands in for the platform's br.com.meldaria.modelcore.rowmetadata.ProdutoRowMetadataProvider: the product grid's (grade) metadata (plain stand-in).
package br.com.meldaria.modelcore.rowmetadata;

public class ProdutoRowMetadataProvider {
	public static class Grade {
		public br.com.meldaria.modelcore.rowmetadata.ProdutoRowMetadataProvider.GradePadrao getGradePadrao() throws Exception {
			return null;
		}
	}

	public static br.com.meldaria.modelcore.rowmetadata.ProdutoRowMetadataProvider.Grade getGradeProduto(java.math.BigDecimal p0) throws Exception {
		return null;
	}

	public static class GradePadrao {
		public java.math.BigDecimal getQuantidadePorControle(String p0) throws Exception {
			return null;
		}
	}
}

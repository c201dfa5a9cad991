// Stands in for the platform's br.com.meldaria.modelcore.rowmetadata.ProdutoRowMetadataProvider: the product grid's (grade) metadata (plain stand-in).
package br.com.meldaria.modelcore.rowmetadata;

public class ProdutoRowMetadataProvider {
	public static class Grade {
		public br.com.meldaria.modelcore.rowmetadata.ProdutoRowMetadataProvider.GradePadrao getGradePadrao() throws Exception {
			return null;
		}

		/** The grid as the screen reads it. */
		public org.jdom.Element asXML() throws Exception {
			return new org.jdom.Element("grade");
		}

		/** The grid's dimensions (colour, size...): none here. */
		public java.util.Collection<Dimensao> getDimensoes() throws Exception {
			return new java.util.ArrayList<Dimensao>();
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

	/** A dimension of a product grid. */
	public static class Dimensao {
		public java.util.Collection<Variacao> getVariacoes() throws Exception {
			return new java.util.ArrayList<Variacao>();
		}
	}

	/** A value of a grid's dimension. */
	public static class Variacao {
		private String nome;
		private String abreviacao;
		private String abreviacaoDimensao;

		public String getNome() {
			return nome;
		}

		public String getAbreviacao() {
			return abreviacao;
		}

		public String getAbreviacaoDimensao() {
			return abreviacaoDimensao;
		}
	}
}

// Stands in for the platform's br.com.meldaria.modelcore.comercial.EstoqueHelpper: the stock engine (plain stand-in).
package br.com.meldaria.modelcore.comercial;

public class EstoqueHelpper {
	public static Object getStatusLote(String p0) throws Exception {
		return null;
	}

	/** The note's stock is not moved. */
	public void atualizarEstoque(java.math.BigDecimal nuNota) throws Exception {
	}

	/**
	 * How the operation (its ATUALEST) moves an item's stock: B takes it out (-1), E puts it in
	 * (1), R reserves it (0, reserva S), any other leaves it (0).
	 */
	public static TipoAtualizacaoEstoque getAtualizacaoEstoque(br.com.meldaria.jape.vo.DynamicVO topVO, String usoProd) throws Exception {
		TipoAtualizacaoEstoque tipo = new TipoAtualizacaoEstoque();
		String atualEst = topVO.asString("ATUALEST");
		tipo.atualEstoque = java.math.BigDecimal.valueOf("B".equals(atualEst) ? -1 : "E".equals(atualEst) ? 1 : 0);
		tipo.reserva = "R".equals(atualEst) ? "S" : "N";
		return tipo;
	}

	/** How an item of the operation moves the stock: atualEstoque and reserva of the item. */
	public static class TipoAtualizacaoEstoque {
		public java.math.BigDecimal atualEstoque;
		public String reserva;
	}
}

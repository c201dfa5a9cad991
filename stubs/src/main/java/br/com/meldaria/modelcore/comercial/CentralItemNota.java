// Stands in for the platform's br.com.meldaria.modelcore.comercial.CentralItemNota: the engine of a note's items (plain stand-in).
package br.com.meldaria.modelcore.comercial;

import java.math.BigDecimal;

public class CentralItemNota {
	public void setCodProdutoPaiMP(java.math.BigDecimal p0) throws Exception {
	}

	public void setValidarQtdEntrege(boolean p0) throws Exception {
	}

	public void recalcularValores(String p0, String p1, br.com.meldaria.jape.vo.DynamicVO p2, java.math.BigDecimal p3) throws Exception {
	}

	public void inicializaNota(java.math.BigDecimal p0) throws Exception {
	}

	/** The totals of a discount calculation. */
	public static class CalculoDescontoInfo {
		public java.math.BigDecimal curTotTab = java.math.BigDecimal.ZERO;
	}

	public CentralItemNota.CalculoDescontoInfo calculaDescontoProdutos(boolean p0, boolean p1) throws Exception {
		return null;
	}

	public void calcularDescQtdeGrupoProd(br.com.meldaria.jape.vo.DynamicVO p0) throws Exception {
	}

	public java.util.Collection getMensagens() throws Exception {
		return new java.util.ArrayList();
	}

	public java.util.Collection getLiberacoesSolicitadas() throws Exception {
		return new java.util.ArrayList();
	}

	public void inicializaNota(br.com.meldaria.jape.vo.DynamicVO p0) throws Exception {
	}

	public void recalcularValores(String p0, Object p1, br.com.meldaria.jape.vo.DynamicVO p2, java.math.BigDecimal p3) throws Exception {
	}

	public void inicializaNota(br.com.meldaria.jape.vo.DynamicVO p0, java.math.BigDecimal p1) throws Exception {
	}

	/** What a product's item starts from. */
	public static class ParamsInicializacaoProduto {
		public java.math.BigDecimal nuNota;
		public java.math.BigDecimal codVend;
		public java.math.BigDecimal qtdNeg;
		public java.math.BigDecimal codProd;
		public String codVol;
		public java.math.BigDecimal codLocal;
		public String controle;
		public boolean chamadoPelaTela;

		public boolean forcarCalcPreco;

		public BigDecimal seqNota;
		public boolean zerarDesconto;
	}

	public void inicializaCamposSomenteLeitura(br.com.meldaria.modelcore.comercial.ComercialUtils.PrecoUnitarioInfo p0) throws Exception {
	}

	/** The engine's prices of the product: here its price in table zero's version in force now (TGFEXC), none without one. */
	public ComercialUtils.PrecoUnitarioInfo inicializaProduto(ParamsInicializacaoProduto p0) throws Exception {
		return new ComercialUtils.PrecoUnitarioInfo(p0.codProd, ComercialUtils.obtemPrecoTabelaZero(p0.codProd, p0.codLocal, com.meldaria.util.TimeUtils.getNow(), p0.controle).getValorVenda());
	}

	/** The engine's prices and costs of the product in the note: none here. */
	public ComercialUtils.PrecoUnitarioInfo inicializaProduto(java.math.BigDecimal codProd, String codVol, java.math.BigDecimal codLocal, String controle, java.math.BigDecimal nuNota) throws Exception {
		return new ComercialUtils.PrecoUnitarioInfo(codProd);
	}

	/** The engine's prices and costs of the product in the note's item: none here. */
	public ComercialUtils.PrecoUnitarioInfo inicializaProduto(java.math.BigDecimal codProd, String codVol, java.math.BigDecimal codLocal, String controle, java.math.BigDecimal nuNota, java.math.BigDecimal sequencia) throws Exception {
		return new ComercialUtils.PrecoUnitarioInfo(codProd);
	}
}

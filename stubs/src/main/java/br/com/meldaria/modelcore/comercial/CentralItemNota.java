// Stands in for the platform's br.com.meldaria.modelcore.comercial.CentralItemNota: the engine of a note's items (plain stand-in).
package br.com.meldaria.modelcore.comercial;

public class CentralItemNota {
	public void setCodProdutoPaiMP(java.math.BigDecimal p0) throws Exception {
	}

	public void setValidarQtdEntrege(boolean p0) throws Exception {
	}

	public void recalcularValores(String p0, String p1, br.com.meldaria.jape.vo.DynamicVO p2, java.math.BigDecimal p3) throws Exception {
	}

	public void inicializaNota(java.math.BigDecimal p0) throws Exception {
	}

	public static class CalculoDescontoInfo {
	}

	public CentralItemNota.CalculoDescontoInfo calculaDescontoProdutos(boolean p0, boolean p1) throws Exception {
		return null;
	}

	public void calcularDescQtdeGrupoProd(br.com.meldaria.jape.vo.DynamicVO p0) throws Exception {
	}

	public java.util.Iterator getMensagens() throws Exception {
		return null;
	}

	public boolean getLiberacoesSolicitadas() throws Exception {
		return false;
	}

	public void inicializaNota(br.com.meldaria.jape.vo.DynamicVO p0) throws Exception {
	}

	public void recalcularValores(String p0, Object p1, br.com.meldaria.jape.vo.DynamicVO p2, java.math.BigDecimal p3) throws Exception {
	}

	public void inicializaNota(br.com.meldaria.jape.vo.DynamicVO p0, java.math.BigDecimal p1) throws Exception {
	}

	public static class ParamsInicializacaoProduto {
	}
}

// Stands in for the platform's br.com.meldaria.modelcore.comercial.CentralFinanceiro: the engine of a note's financial titles (plain stand-in).
package br.com.meldaria.modelcore.comercial;

public class CentralFinanceiro {
	public void inicializaNota(br.com.meldaria.jape.vo.DynamicVO p0, br.com.meldaria.jape.vo.DynamicVO p1) throws Exception {
	}

	public void refazerFinanceiro() throws Exception {
	}

	public Object inicializaNota(br.com.meldaria.jape.vo.DynamicVO p0, Object p1) throws Exception {
		return null;
	}

	public static class FinanceiroInfo {
	}

	public Object getCamposSomenteLeitura(java.math.BigDecimal p0, java.math.BigDecimal p1) throws Exception {
		return null;
	}

	public static boolean isTruncarParcelas(br.com.meldaria.jape.vo.DynamicVO p0) throws Exception {
		return false;
	}

	public static boolean isArredondarPrimeiraParcela(br.com.meldaria.jape.vo.DynamicVO p0) throws Exception {
		return false;
	}

	public void inicializaNota(java.math.BigDecimal p0) throws Exception {
	}

	public Object fixarPrimeiroVcto() throws Exception {
		return null;
	}

	public Object abrirPopupTiposNegociacao() throws Exception {
		return null;
	}

	public Object dataBaseVencimento() throws Exception {
		return null;
	}

	public Object checarFinanceiro(boolean p0) throws Exception {
		return null;
	}

	public void checarFinanceiro() throws Exception {
	}
}

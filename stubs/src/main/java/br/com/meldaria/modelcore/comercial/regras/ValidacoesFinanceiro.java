// Stands in for the platform's br.com.meldaria.modelcore.comercial.regras.ValidacoesFinanceiro: the financial validation rule (plain stand-in).
package br.com.meldaria.modelcore.comercial.regras;

public class ValidacoesFinanceiro {
	public Object validarExclusaoFinanceiro(br.com.meldaria.jape.vo.DynamicVO p0, br.com.meldaria.jape.vo.DynamicVO p1, br.com.meldaria.jape.vo.DynamicVO p2, br.com.meldaria.jape.vo.DynamicVO p3) throws Exception {
		return null;
	}
}

// Stands in for the platform's br.com.meldaria.modelcore.financeiro.util.RecebimentoComCartaoHelper: the card payment engine (plain stand-in).
package br.com.meldaria.modelcore.financeiro.util;

public class RecebimentoComCartaoHelper {
	public static br.com.meldaria.jape.vo.DynamicVO buscarTitulo(br.com.meldaria.jape.EntityFacade p0, java.math.BigDecimal p1) throws Exception {
		return null;
	}

	public static br.com.meldaria.jape.vo.DynamicVO buscarTipoTitulo(br.com.meldaria.jape.EntityFacade p0, java.math.BigDecimal p1) throws Exception {
		return null;
	}

	public static java.sql.Timestamp calcularDtVencimento(br.com.meldaria.jape.EntityFacade p0, java.math.BigDecimal p1, java.math.BigDecimal p2, java.sql.Timestamp p3, boolean p4) throws Exception {
		return null;
	}
}

// Stands in for the platform's br.com.meldaria.modelcore.comercial.CalculoFrete: the freight calculation engine (plain stand-in).
package br.com.meldaria.modelcore.comercial;

public class CalculoFrete {

	public enum TipoCalculo {
		FORMULA, MANUAL
	}

	public enum TipoRateio {
		PESO, VALOR
	}

	/** The freight calculation types kept in TGFORD.TIPCALCFRETE. */
	public static final class TipoCalculoFrete {
		public static final java.math.BigDecimal MANUAL_PESO = java.math.BigDecimal.valueOf(2);
	}

	/** No distance is registered between the origin and the destination. */
	public static class DistanciaNaoCadastradaException extends Exception {
		private static final long serialVersionUID = 1L;
		public java.math.BigDecimal codParcOrig;
		public java.math.BigDecimal codParcDest;
		public java.math.BigDecimal codCidOrig;
		public java.math.BigDecimal codCidDest;
	}

	public CalculoFrete(br.com.meldaria.jape.dao.JdbcWrapper jdbc, java.math.BigDecimal codUsu) {
	}

	/** No freight is computed. */
	public void calcularFrete(java.math.BigDecimal nuNota, TipoRateio rateio, TipoCalculo calculo) throws Exception {
	}

	/** The engine would create the load order's accompanying notes: none is created here. */
	public void gerarNotasAcompanhamento(java.math.BigDecimal codEmp, java.math.BigDecimal ordemCarga) throws Exception {
	}
}

// Stands in for the platform's br.com.meldaria.modelcore.comercial.CalculoFrete: the freight calculation engine (plain stand-in).
package br.com.meldaria.modelcore.comercial;

public class CalculoFrete {

	public enum TipoCalculo {
		FORMULA, MANUAL
	}

	public enum TipoRateio {
		PESO, VALOR, VALOR_TOTAL, GANHO_LOGISTICO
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

	/** A distance between an origin and a destination that is not registered yet. */
	public static class InfoCadastroDistancia {

		public java.math.BigDecimal getCodParcOrig() {
		return null;
		}

		public java.math.BigDecimal getCodParcDest() {
		return null;
		}

		public java.math.BigDecimal getCodCidOrig() {
		return null;
		}

		public java.math.BigDecimal getCodCidDest() {
		return null;
		}

		public String getNomeParcOrig() {
		return null;
		}

		public String getNomeParcDest() {
		return null;
		}

		public String getNomeCidOrig() {
		return null;
		}

		public String getNomeCidDest() {
		return null;
		}

		public String getTipDist() {
		return null;
		}
	}

	/** The load order's distances to register: the engine is not here, so none. */
	public java.util.Collection<InfoCadastroDistancia> buscarDistanciasACadastrar(java.math.BigDecimal codEmp, java.math.BigDecimal ordemCarga, String tipMov) throws Exception {
		return new java.util.ArrayList<InfoCadastroDistancia>();
	}

	/** The engine would work out the load order's freight: none is computed here. */
	public void calcularFrete(java.math.BigDecimal codEmp, java.math.BigDecimal ordemCarga, String tipMov, boolean historico) throws Exception {
	}

	public void calcularFrete(java.math.BigDecimal codEmp, java.math.BigDecimal ordemCarga, TipoRateio rateio, String tipMov) throws Exception {
	}

	public void calcularFrete(java.math.BigDecimal codEmp, java.math.BigDecimal ordemCarga, java.math.BigDecimal codRota, TipoRateio rateio, String tipMov, boolean historico) throws Exception {
	}
}

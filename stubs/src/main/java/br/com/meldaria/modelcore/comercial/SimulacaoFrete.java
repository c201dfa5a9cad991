// Stands in for the platform's br.com.meldaria.modelcore.comercial.SimulacaoFrete: the freight simulation engine (plain stand-in).
package br.com.meldaria.modelcore.comercial;

public class SimulacaoFrete {
	public java.util.Collection calcularMenoresPrecos(java.math.BigDecimal p0) throws Exception {
		return new java.util.ArrayList();
	}

	public static class ValorFrete {
		public TabelaFrete getTabelaFrete() throws Exception {
			return null;
		}

		public java.math.BigDecimal getCodTransp() throws Exception {
			return null;
		}
	}

	/** A freight event as the simulation computed it. */
	public static class EventoCalculado {
		public java.math.BigDecimal NUCFR;
		public java.math.BigDecimal CODEVENTO;
		public String DESCREVENTO;
		public java.math.BigDecimal VLRCALCULADO;
		public java.math.BigDecimal VLRMIN;
		public java.math.BigDecimal VALOR;
		public java.math.BigDecimal PERCENTUAL;
		public java.math.BigDecimal DISTANCIA;
		public java.math.BigDecimal TEMPO;
		public String UNIDTEMPO;
		public String FORMULA;
		public java.math.BigDecimal M3;
	}

	/** A freight table as the simulation used it. */
	public static class TabelaFrete {
		public java.math.BigDecimal getNUCFR() {
			return null;
		}

		public String getOBSERVACAO() {
			return null;
		}

		public java.math.BigDecimal getVALORCALCULADO() {
			return null;
		}

		public java.util.Collection getEventos() {
			return new java.util.ArrayList();
		}
	}
}

// Stands in for the platform's br.com.meldaria.modelcore.comercial.ServicosNFeHelper: the electronic invoice services' data (plain stand-in).
package br.com.meldaria.modelcore.comercial;

import java.math.BigDecimal;
import java.sql.Timestamp;

public class ServicosNFeHelper {

	/** A service's answer for a note. */
	public static class ResultadoServico {
		private String valor;

		public String getValor() {
			return valor;
		}
	}

	/** A range of numbers to be voided. */
	public static class InutilizaNFE {
		private BigDecimal codEmp;
		private BigDecimal nuIni;
		private BigDecimal nuFin;
		private String justificativa;
		private String modelo;
		private String serieNota;
		private Timestamp dataMov;

		public BigDecimal getCodEmp() {
			return codEmp;
		}

		public void setCodEmp(BigDecimal codEmp) {
			this.codEmp = codEmp;
		}

		public BigDecimal getNuIni() {
			return nuIni;
		}

		public void setNuIni(BigDecimal nuIni) {
			this.nuIni = nuIni;
		}

		public BigDecimal getNuFin() {
			return nuFin;
		}

		public void setNuFin(BigDecimal nuFin) {
			this.nuFin = nuFin;
		}

		public String getJustificativa() {
			return justificativa;
		}

		public void setJustificativa(String justificativa) {
			this.justificativa = justificativa;
		}

		public String getModelo() {
			return modelo;
		}

		public void setModelo(String modelo) {
			this.modelo = modelo;
		}

		public String getSerieNota() {
			return serieNota;
		}

		public void setSerieNota(String serieNota) {
			this.serieNota = serieNota;
		}

		public Timestamp getDataMov() {
			return dataMov;
		}

		public void setDataMov(Timestamp dataMov) {
			this.dataMov = dataMov;
		}
	}
}

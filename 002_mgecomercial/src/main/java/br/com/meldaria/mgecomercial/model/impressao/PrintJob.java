package br.com.meldaria.mgecomercial.model.impressao;

import java.math.BigDecimal;
import java.util.Map;

/** A print job: the printer, the document's model and the variables it is filled with. */
public class PrintJob {

	/**
	 * Printer name and model are fixed when the job is built; the print environment is optional,
	 * set afterwards, and null until then.
	 */
	public static class JobInfo {
		private final String nomeImpressora;
		private final BigDecimal codModelo;
		private Map ambienteImpressao;

		public JobInfo(String nomeImpressora, BigDecimal codModelo) {
			this.nomeImpressora = nomeImpressora;
			this.codModelo = codModelo;
		}

		public String getNomeImpressora() {
			return nomeImpressora;
		}

		public BigDecimal getCodModelo() {
			return codModelo;
		}

		public Map getAmbienteImpressao() {
			return ambienteImpressao;
		}

		public void setAmbienteImpressao(Map ambienteImpressao) {
			this.ambienteImpressao = ambienteImpressao;
		}
	}
}

// Stands in for the platform's br.com.meldaria.modelcore.comercial.AtrasoHelpper: the core's overdue analysis of a partner (plain stand-in).
package br.com.meldaria.modelcore.comercial;

import br.com.meldaria.jape.vo.DynamicVO;

import java.sql.Timestamp;

public class AtrasoHelpper {

	public static class DadosAtraso {
		private Timestamp dtVenc;

		/** The oldest overdue due date, or null when nothing is overdue. */
		public Timestamp getDtVenc() {
			return dtVenc;
		}
	}

	/** The core's analysis: nothing overdue here. */
	public static DadosAtraso getAtrasoParceiro(DynamicVO parceiroVO, Object contexto) throws Exception {
		return new DadosAtraso();
	}
}

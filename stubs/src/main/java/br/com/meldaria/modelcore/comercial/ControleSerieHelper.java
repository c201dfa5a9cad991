// Stands in for the platform's br.com.meldaria.modelcore.comercial.ControleSerieHelper: the serial-number control of conferences and notes (plain stand-in: keeps and adjusts no serial number).
package br.com.meldaria.modelcore.comercial;

import br.com.meldaria.jape.vo.DynamicVO;

import java.math.BigDecimal;

public class ControleSerieHelper {
	/** The engine would carry the conference's serial numbers to the note's items: nothing is carried here. */
	public static void ajustarSerieProduto(DynamicVO configConfVO, DynamicVO conferenciaVO, BigDecimal nuNota) throws Exception {
	}

	public static void removeSerieConferencia(BigDecimal nuConf, BigDecimal seqConf, String serie) throws Exception {
	}

	public static void incluirSerieConferencia(ParamsSerieConferencia params) throws Exception {
	}

	public static class ParamsSerieConferencia {
		private BigDecimal nuConf;
		private BigDecimal seqConf;
		private String serie;

		public void setNuConf(BigDecimal nuConf) {
			this.nuConf = nuConf;
		}

		public void setSeqConf(BigDecimal seqConf) {
			this.seqConf = seqConf;
		}

		public void setSerie(String serie) {
			this.serie = serie;
		}
	}
}

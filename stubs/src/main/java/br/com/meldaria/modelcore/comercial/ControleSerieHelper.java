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

	// ---- a note item's series (NumeroSerieGlobalSP)

	private DynamicVO itemVO;

	public ControleSerieHelper() {
	}

	public ControleSerieHelper(DynamicVO itemVO) {
		this.itemVO = itemVO;
	}

	/** The core would take the series off the item: kept as it is here. */
	public void removeSerie(String serie, br.com.meldaria.jape.EntityFacade facade) throws Exception {
	}

	/** The core would put the series on the item: none is put here. */
	public void incluiSerie(java.util.Map<String, String> series, br.com.meldaria.jape.EntityFacade facade) throws Exception {
	}
}

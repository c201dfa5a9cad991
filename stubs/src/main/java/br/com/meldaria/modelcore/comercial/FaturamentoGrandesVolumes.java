// Stands in for the platform's br.com.meldaria.modelcore.comercial.FaturamentoGrandesVolumes: the core's queue for invoicing large volumes (plain stand-in).
package br.com.meldaria.modelcore.comercial;

public class FaturamentoGrandesVolumes {

	/** The core's invoicing queue is not here. */
	public static boolean temFilaFaturamento() throws Exception {
		return false;
	}

	/** The lot is not queued: there is no queue here. */
	public static boolean incluirFilaFaturamento(java.math.BigDecimal numLote, java.util.Collection<java.math.BigDecimal> documentos) throws Exception {
		return false;
	}

	/** The queue's summary of the lot: empty. */
	public static com.google.gson.JsonObject getResumoFaturamento(java.math.BigDecimal numLote, java.util.Collection<java.math.BigDecimal> notas) throws Exception {
		return new com.google.gson.JsonObject();
	}
}

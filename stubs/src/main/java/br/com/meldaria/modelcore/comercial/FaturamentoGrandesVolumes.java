// Stands in for the platform's br.com.meldaria.modelcore.comercial.FaturamentoGrandesVolumes: the core's queue for invoicing large volumes (plain stand-in).
package br.com.meldaria.modelcore.comercial;

public class FaturamentoGrandesVolumes {

	/** The core's invoicing queue is not here. */
	public static boolean temFilaFaturamento() throws Exception {
		return false;
	}
}

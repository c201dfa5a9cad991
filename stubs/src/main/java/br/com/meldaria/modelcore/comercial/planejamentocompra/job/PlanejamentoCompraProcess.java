// Stands in for the platform's br.com.meldaria.modelcore.comercial.planejamentocompra.job.PlanejamentoCompraProcess: the core's background processing of a purchase plan (plain stand-in).
package br.com.meldaria.modelcore.comercial.planejamentocompra.job;

import java.math.BigDecimal;

public class PlanejamentoCompraProcess implements Runnable {

	public PlanejamentoCompraProcess(BigDecimal nuPlanejamento, Object config) {
	}

	/** The core's processing of the plan: nothing is done here. */
	public void run() {
	}
}

// Stands in for the platform's br.com.meldaria.modelcore.financeiro.util.ParcelamentoRenegociacaoHelper: the core's renegotiation of titles (plain stand-in).
package br.com.meldaria.modelcore.financeiro.util;

import java.math.BigDecimal;
import java.sql.Timestamp;

public final class ParcelamentoRenegociacaoHelper {
	private ParcelamentoRenegociacaoHelper() {
	}

	/** The core's index correction between the dates: none here, the factor that changes nothing. */
	public static double calcularFatorCorrecaoIGPM(BigDecimal codMoeda, Timestamp dtBase, Timestamp dtVenc) throws Exception {
		return 1.0;
	}
}

// Stands in for the platform's br.com.meldaria.modelcore.comercial.nfe.DocumentoEletronicoHelper: the engine that confirms electronic documents and settles their compensations (plain stand-in).
package br.com.meldaria.modelcore.comercial.nfe;

import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.modelcore.comercial.BarramentoRegra;

import java.math.BigDecimal;
import java.util.Collection;

public final class DocumentoEletronicoHelper {
	private DocumentoEletronicoHelper() {
	}

	/** The engine would confirm the selected notes and list them as confirmed: none is confirmed here. */
	public static BarramentoRegra.DadosBarramento confirmarCompensarNotas(JapeSession.SessionHandle hnd, Collection<BigDecimal> selecionadas, Collection<BigDecimal> confirmadas) throws Exception {
		return new BarramentoRegra.DadosBarramento();
	}
}

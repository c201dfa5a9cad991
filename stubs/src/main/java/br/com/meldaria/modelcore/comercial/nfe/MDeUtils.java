// Stands in for the platform's br.com.meldaria.modelcore.comercial.nfe.MDeUtils: the MD-e engine's record of the documents it fetched (plain stand-in).
package br.com.meldaria.modelcore.comercial.nfe;

import br.com.meldaria.jape.EntityFacade;

public final class MDeUtils {
	private MDeUtils() {
	}

	/** The engine's record of a fetched document: nothing is fetched here, nothing is recorded. */
	public static void gravarConsulta(EntityFacade facade, String nsu, String chaveAcesso) throws Exception {
	}
}

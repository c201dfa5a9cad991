// Stands in for the platform's br.com.meldaria.modelcore.comercial.LiberacaoAlcadaHelper: the approval (release) engine (plain stand-in).
package br.com.meldaria.modelcore.comercial;

import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import java.math.BigDecimal;

public class LiberacaoAlcadaHelper {
	public static void processarLiberacao(br.com.meldaria.modelcore.comercial.LiberacaoSolicitada p0) throws Exception {
	}

	public static org.jdom.Element buildXMLLiberacoesPendentes(java.util.Collection p0) throws Exception {
		return null;
	}

	/** The stored release of the key, table, event and sequence: the engine's store is not here, so none. */
	public static PersistentLocalEntity buscaTSILIB(BigDecimal nuChave, String tabela, int evento, BigDecimal sequencia) throws Exception {
		return null;
	}
}

// Stands in for the platform's br.com.meldaria.modelcore.util.CentralNotasUtil: registers the notes a process works on in the platform's note session (plain stand-in).
package br.com.meldaria.modelcore.util;

import java.math.BigDecimal;
import java.util.Collection;

public final class CentralNotasUtil {
	private CentralNotasUtil() {
	}

	public static String registrarSessaoNotas(Collection<BigDecimal> notas) throws Exception {
		return null;
	}

	public static void finalizaSessao(String sessao) {
	}
}

// Stands in for the platform's br.com.meldaria.modelcore.financeiro.util.MGEFinParameter: the financial module's parameters, read here from the parameters' table (TSIPAR).
package br.com.meldaria.modelcore.financeiro.util;

import br.com.meldaria.modelcore.util.MGECoreParameter;

public final class MGEFinParameter {
	private MGEFinParameter() {
	}

	public static Object getParameter(String key) throws Exception {
		return MGECoreParameter.getParameter(key);
	}
}

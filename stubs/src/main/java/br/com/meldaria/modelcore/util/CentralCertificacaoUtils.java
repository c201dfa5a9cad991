// Stands in for the platform's br.com.meldaria.modelcore.util.CentralCertificacaoUtils: the users' access rules over the central's records (plain stand-in).
package br.com.meldaria.modelcore.util;

import java.math.BigDecimal;
import java.util.Collection;

public final class CentralCertificacaoUtils {
	private CentralCertificacaoUtils() {
	}

	/** A rule set's condition over the table's alias, with its parameters. */
	public static class FiltroCentral {
		public String getWhere() {
			return null;
		}

		public Collection<Object> getParametros() {
			return null;
		}
	}

	/** The user's rules over the table: the platform's rule store is not here, so none. */
	public static FiltroCentral buildConjuntoRegrasCentral(String tabela, String alias, BigDecimal codUsu) throws Exception {
		return null;
	}
}

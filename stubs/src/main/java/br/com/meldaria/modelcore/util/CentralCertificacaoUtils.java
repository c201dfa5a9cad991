// Stands in for the platform's br.com.meldaria.modelcore.util.CentralCertificacaoUtils: the users' access rules over the central's records (plain stand-in).
package br.com.meldaria.modelcore.util;

import br.com.meldaria.jape.util.FinderWrapper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;

public final class CentralCertificacaoUtils {
	private CentralCertificacaoUtils() {
	}

	/** A rule set's condition over the table's alias, with its parameters; no condition where no rule applies. */
	public static class FiltroCentral {
		private final String where;
		private final Collection<Object> parametros;

		public FiltroCentral() {
			this(null, null);
		}

		public FiltroCentral(String where, Collection<Object> parametros) {
			this.where = where;
			this.parametros = parametros;
		}

		public String getWhere() {
			return where;
		}

		public Collection<Object> getParametros() {
			return parametros;
		}
	}

	/** Lets the caller write parts of the rule's condition. */
	public interface RegraBuilderCallBack {
	}

	/** The user's rules over the table: the platform's rule store is not here, so none. */
	public static FiltroCentral buildConjuntoRegrasCentral(String tabela, String alias, BigDecimal codUsu) throws Exception {
		return null;
	}

	/** The user's rules on the table added to the finder: none here, the finder is left as it is. */
	public static void aplicaRegrasCentral(String tabela, FinderWrapper finder, BigDecimal codUsu) throws Exception {
	}

	/** The user's rule over the instance: none here, an empty condition. */
	public static FiltroCentral buildRegraCentral(BigDecimal codUsu, String nomeInstancia, String alias, String colunaFK, RegraBuilderCallBack callBack) throws Exception {
		return new FiltroCentral(null, new ArrayList<Object>());
	}

	public static FiltroCentral buildRegraCentral(BigDecimal codUsu, String nomeInstancia, String alias, String colunaFK) throws Exception {
		return buildRegraCentral(codUsu, nomeInstancia, alias, colunaFK, null);
	}
}

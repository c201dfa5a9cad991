// Stands in for the platform's br.com.meldaria.modelcore.util.CentralCertificacaoUtils: the certification centre's user rules (plain stand-in: no rule restricts).
package br.com.meldaria.modelcore.util;

import br.com.meldaria.jape.util.FinderWrapper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;

public final class CentralCertificacaoUtils {
	private CentralCertificacaoUtils() {
	}

	/** A rule's SQL condition and its parameters; no condition where no rule applies. */
	public static class FiltroCentral {
		private final String where;
		private final Collection<Object> parametros;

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

	/** The user's rules on the table added to the finder: none here, the finder is left as it is. */
	public static void aplicaRegrasCentral(String tabela, FinderWrapper finder, BigDecimal codUsu) throws Exception {
	}

	/** The user's rule over the instance: none here, an empty condition. */
	public static FiltroCentral buildRegraCentral(BigDecimal codUsu, String nomeInstancia, String alias, String colunaFK, RegraBuilderCallBack callBack) throws Exception {
		return new FiltroCentral(null, new ArrayList<Object>());
	}
}

// Stands in for the platform's br.com.meldaria.modelcore.helper.RestricaoPermissaoEmpresa: the companies a user may or may not work with (plain stand-in: no restriction is kept, both sets are empty).
package br.com.meldaria.modelcore.helper;

import br.com.meldaria.jape.dao.JdbcWrapper;

import java.math.BigDecimal;
import java.util.HashSet;
import java.util.Set;

public class RestricaoPermissaoEmpresa {
	public RestricaoPermissaoEmpresa(JdbcWrapper jdbc, BigDecimal codUsu) {
	}

	public Set<BigDecimal> getEmpresasPermitidasSet() {
		return new HashSet<BigDecimal>();
	}

	public Set<BigDecimal> getEmpresasNaoPermitidasSet() {
		return new HashSet<BigDecimal>();
	}
}

// Stands in for the platform's br.com.meldaria.modelcore.comercial.nfse.NFSeHelpper: the service-invoice (NFS-e) engine and its city-hall web services (plain stand-in).
package br.com.meldaria.modelcore.comercial.nfse;

import java.math.BigDecimal;
import java.util.Collection;

public class NFSeHelpper {

	/** The city hall is not asked here: the notes keep their status. */
	public void buscaAutorizacaoNotas(Collection<BigDecimal> notas) throws Exception {
	}
}

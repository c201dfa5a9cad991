// Stands in for the platform's br.com.meldaria.modelcore.comercial.centrais.CACHelper: the core's engine of the notes centre (plain stand-in).
package br.com.meldaria.modelcore.comercial.centrais;

import java.math.BigDecimal;

public class CACHelper {

	public void excluirNota(BigDecimal nuNota) throws Exception {
	}
}

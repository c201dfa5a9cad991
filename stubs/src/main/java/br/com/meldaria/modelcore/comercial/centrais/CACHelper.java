// Stands in for the platform's br.com.meldaria.modelcore.comercial.centrais.CACHelper: the core's engine of the notes centre (plain stand-in).
package br.com.meldaria.modelcore.comercial.centrais;

import java.math.BigDecimal;

public class CACHelper {

	public void excluirNota(BigDecimal nuNota) throws Exception {
	}

	/** The core would put the note's transaction properties: nothing here. */
	public static void setupTxProperties(org.jdom.Element txProperties) throws Exception {
	}

	public void setPedidoWeb(boolean pedidoWeb) {
	}
}

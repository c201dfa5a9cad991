package br.com.meldaria.mgecomercial.model.pedidooffline.model.tabelapreco;

import java.math.BigDecimal;

/** The price table applies to a stock location. */
public class ContextoTabelaPorTipoLocal extends ContextoTabelaPreco {
	private final BigDecimal codLocal;

	public ContextoTabelaPorTipoLocal(BigDecimal codLocal) {
		// Fixed at construction and reached only by serializing the field.
		this.codLocal = codLocal;
	}
}

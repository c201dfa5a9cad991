package br.com.meldaria.mgecomercial.model.pedidooffline.model.tabelapreco;

import java.math.BigDecimal;

/** The price table applies to a partner. */
public class ContextoTabelaPorTipoParceiro extends ContextoTabelaPreco {
	private final BigDecimal codParc;

	public ContextoTabelaPorTipoParceiro(BigDecimal codParc) {
		// Fixed at construction and carried only in the serialized field.
		this.codParc = codParc;
	}
}

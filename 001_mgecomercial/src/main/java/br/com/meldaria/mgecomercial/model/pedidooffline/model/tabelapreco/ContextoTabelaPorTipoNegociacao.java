package br.com.meldaria.mgecomercial.model.pedidooffline.model.tabelapreco;

import java.math.BigDecimal;

/** The price table applies to a payment type. */
public class ContextoTabelaPorTipoNegociacao extends ContextoTabelaPreco {
	private final BigDecimal codTipVenda;

	public ContextoTabelaPorTipoNegociacao(BigDecimal codTipVenda) {
		// Set once. No getter exists, so only serialization reads it.
		this.codTipVenda = codTipVenda;
	}
}

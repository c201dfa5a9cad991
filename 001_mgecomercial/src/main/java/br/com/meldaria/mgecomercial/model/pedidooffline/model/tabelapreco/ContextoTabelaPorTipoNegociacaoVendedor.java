package br.com.meldaria.mgecomercial.model.pedidooffline.model.tabelapreco;

import java.math.BigDecimal;

/** The price table applies to a payment type sold by a seller. */
public class ContextoTabelaPorTipoNegociacaoVendedor extends ContextoTabelaPreco {
	private final BigDecimal codTipVenda;
	private final BigDecimal codVend;

	/**
	 * The arguments go payment type first, then seller. Both are BigDecimal, so swapping them
	 * compiles.
	 */
	public ContextoTabelaPorTipoNegociacaoVendedor(BigDecimal codTipVenda, BigDecimal codVend) {
		this.codTipVenda = codTipVenda;
		this.codVend = codVend;
	}
}

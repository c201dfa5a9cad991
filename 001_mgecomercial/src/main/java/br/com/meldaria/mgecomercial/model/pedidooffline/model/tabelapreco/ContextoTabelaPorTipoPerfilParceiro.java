package br.com.meldaria.mgecomercial.model.pedidooffline.model.tabelapreco;

import java.math.BigDecimal;

/** The price table applies to a partner's profile. */
public class ContextoTabelaPorTipoPerfilParceiro extends ContextoTabelaPreco {
	private final BigDecimal codTipParc;

	public ContextoTabelaPorTipoPerfilParceiro(BigDecimal codTipParc) {
		// Set once at construction. Only serialization reads the profile's code.
		this.codTipParc = codTipParc;
	}
}

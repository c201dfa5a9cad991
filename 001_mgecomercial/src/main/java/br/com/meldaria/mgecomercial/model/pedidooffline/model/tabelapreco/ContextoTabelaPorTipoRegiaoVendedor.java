package br.com.meldaria.mgecomercial.model.pedidooffline.model.tabelapreco;

import java.math.BigDecimal;

/** The price table applies to a region. */
public class ContextoTabelaPorTipoRegiaoVendedor extends ContextoTabelaPreco {
	private final BigDecimal codReg;

	public ContextoTabelaPorTipoRegiaoVendedor(BigDecimal codReg) {
		// Final and without a getter, so it is reached only when serialized.
		this.codReg = codReg;
	}
}

package br.com.meldaria.mgecomercial.model.pedidooffline.model.tabelapreco;

import java.math.BigDecimal;

/** The price table applies to a company. */
public class ContextoTabelaPorEmpresa extends ContextoTabelaPreco {
	private final BigDecimal codEmp;

	public ContextoTabelaPorEmpresa(BigDecimal codEmp) {
		// Final and without a getter, so it is read only through serialization.
		this.codEmp = codEmp;
	}
}

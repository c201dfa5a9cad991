// Stands in for the platform's br.com.meldaria.modelcore.comercial.EstoqueItemNota: the core's stock engine of a note's items (plain stand-in).
package br.com.meldaria.modelcore.comercial;

import java.math.BigDecimal;

public class EstoqueItemNota {
	private static final EstoqueItemNota INSTANCE = new EstoqueItemNota();

	public static EstoqueItemNota getInstance() {
		return INSTANCE;
	}

	/** The engine's stock balance: none known here. */
	public BigDecimal getEstoque(String tipo, BigDecimal codProd, String controle, BigDecimal codEmp, BigDecimal codEmpEstoque) throws Exception {
		return null;
	}
}

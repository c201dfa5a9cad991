// Stands in for the platform's br.com.meldaria.modelcore.comercial.impostos.ImpostosHelpper: the tax engine (plain stand-in: computes no tax).
package br.com.meldaria.modelcore.comercial.impostos;

import java.math.BigDecimal;

public class ImpostosHelpper {
	/** The sale's tax rate of the product at the company: the engine's, none here. */
	public BigDecimal getVlrAliqVenda(BigDecimal codEmp, BigDecimal codProd) throws Exception {
		return BigDecimal.ZERO;
	}

	/** The engine would total the note's items and taxes: nothing is totalled here. */
	public Object totalizarNota(BigDecimal nuNota) throws Exception {
		return null;
	}

	public void calculaICMS(boolean recalcular) throws Exception {
	}

	public void salvarNota() throws Exception {
	}
}

// Stands in for the platform's br.com.meldaria.modelcore.comercial.TipoNegociacaoHelper: the core's installment plans of a payment type (plain stand-in).
package br.com.meldaria.modelcore.comercial;

import java.math.BigDecimal;

public class TipoNegociacaoHelper {

	/** The core would write the payment type's installments: nothing here. */
	public static void calcularParcelas(BigDecimal codTipVenda, int prazoEntrada, int prazoParcelas, int qtdParcelas, String digVenda) throws Exception {
	}
}

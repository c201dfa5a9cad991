// Stands in for the platform's br.com.meldaria.modelcore.financeiro.util.CalculoJuros: the financial engine's interest and present value (plain stand-in).
package br.com.meldaria.modelcore.financeiro.util;

/** No interest is charged and no value is discounted. */
public final class CalculoJuros {
	private CalculoJuros() {
	}

	public static double calculaJuros(double valor, int dias, double percJuro, boolean juroSimples) {
		return 0d;
	}

	public static double presentValue(double percDesc, int dias, double valor) {
		return valor;
	}
}

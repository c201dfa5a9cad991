// Stands in for the platform's br.com.meldaria.modelcore.financeiro.util.CalculoJuros: the core's interest calculations (plain stand-in).
package br.com.meldaria.modelcore.financeiro.util;

public class CalculoJuros {

	/** The core's interest over the days: none here. */
	public static double calculaJuros(double valor, int dias, double taxaDiaria, boolean jurosSimples) {
		return 0.0D;
	}
}

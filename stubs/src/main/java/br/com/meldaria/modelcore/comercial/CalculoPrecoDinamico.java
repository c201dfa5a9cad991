// Stands in for the platform's br.com.meldaria.modelcore.comercial.CalculoPrecoDinamico: the dynamic pricing engine (plain stand-in).
package br.com.meldaria.modelcore.comercial;

public class CalculoPrecoDinamico {
	public static boolean isCalcularPrecoDinamico() throws Exception {
		return false;
	}
}

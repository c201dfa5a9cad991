// Stands in for the platform's br.com.meldaria.modelcore.comercial.CalculoFrete: the freight calculation engine (plain stand-in).
package br.com.meldaria.modelcore.comercial;

public class CalculoFrete {
	public static class TipoCalculo {
	}

	public static class DistanciaNaoCadastradaException {
	}
}

// Stands in for the platform's br.com.meldaria.modelcore.comercial.EstoqueHelpper: the stock engine (plain stand-in).
package br.com.meldaria.modelcore.comercial;

public class EstoqueHelpper {
	public static Object getStatusLote(String p0) throws Exception {
		return null;
	}
}

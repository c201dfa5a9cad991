// Stands in for the platform's br.com.meldaria.modelcore.comercial.centrais.ImobilizadoHelper: the fixed assets engine of notes (plain stand-in).
package br.com.meldaria.modelcore.comercial.centrais;

public class ImobilizadoHelper {
	public static class Bem {
	}

	public static class ParamImobilizado {
	}
}

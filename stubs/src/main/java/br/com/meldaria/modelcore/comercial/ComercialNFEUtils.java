// Stands in for the platform's br.com.meldaria.modelcore.comercial.ComercialNFEUtils: the electronic invoice rules of the commercial core (plain stand-in).
package br.com.meldaria.modelcore.comercial;

public class ComercialNFEUtils {
	public static Object trocaCaracterPorEspaco(String p0) throws Exception {
		return null;
	}
}

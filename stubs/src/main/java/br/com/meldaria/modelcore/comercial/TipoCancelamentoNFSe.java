// Stands in for the platform's br.com.meldaria.modelcore.comercial.TipoCancelamentoNFSe: how a service invoice is cancelled.
package br.com.meldaria.modelcore.comercial;

public enum TipoCancelamentoNFSe {
	VIA_WEB_SERVICE, MANUAL;

	/** The type by its name, or null. */
	public static TipoCancelamentoNFSe getTipoCancelamentoNFSe(String name) {
		for (TipoCancelamentoNFSe tipo : values()) {
			if (tipo.name().equals(name)) {
				return tipo;
			}
		}
		return null;
	}
}

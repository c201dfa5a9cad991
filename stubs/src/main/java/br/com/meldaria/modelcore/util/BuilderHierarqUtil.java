// Stands in for the platform's br.com.meldaria.modelcore.util.BuilderHierarqUtil: builds the masks of hierarchical codes.
package br.com.meldaria.modelcore.util;

public final class BuilderHierarqUtil {
	private BuilderHierarqUtil() {
	}

	/** The mask of a hierarchy written with digits for its places (e.g. "9.99.999"): each digit becomes #. */
	public static String buildMascara(String hierarquia) {
		return hierarquia == null ? null : hierarquia.replaceAll("[0-9#]", "#");
	}
}

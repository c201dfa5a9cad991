// Stands in for the platform's br.com.meldaria.modelcore.comercial.ComercialUtils: the commercial module's settings and shared rules (a plain stand-in: no optional control is in use).
package br.com.meldaria.modelcore.comercial;

public final class ComercialUtils {
	private ComercialUtils() {
	}

	/** Costs kept by the stock's control: no. */
	public static boolean usaControleCusto() throws Exception {
		return false;
	}

	/** Costs kept by stock location: no. */
	public static boolean usaLocalCusto() throws Exception {
		return false;
	}

	/** Costs kept by company: no. */
	public static boolean usaCustoPorEmpresa() throws Exception {
		return false;
	}
}

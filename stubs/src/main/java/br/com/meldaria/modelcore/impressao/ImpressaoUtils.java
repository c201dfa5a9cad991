// Stands in for the platform's br.com.meldaria.modelcore.impressao.ImpressaoUtils: the print service's helpers.
package br.com.meldaria.modelcore.impressao;

import java.io.File;

public final class ImpressaoUtils {
	private ImpressaoUtils() {
	}

	/** The folder where files to print are left: the JVM's temporary folder. */
	public static File getDiretorioTemporario() {
		return new File(System.getProperty("java.io.tmpdir"));
	}

	/** Where the report is printed: the platform's printer settings are not here, so no printer, one copy. */
	public static InfoImpressao getInfoImpressaoJRXML(java.math.BigDecimal nuRfe, Object contexto, String tipoAnexo) throws Exception {
		return new InfoImpressao(null, 1);
	}
}

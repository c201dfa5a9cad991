// Stands in for the platform's br.com.meldaria.modelcore.comercial.mdfe.MDFeUtils: helpers of the MDF-e services.
package br.com.meldaria.modelcore.comercial.mdfe;

import br.com.meldaria.ws.ServiceContext;

import java.util.zip.ZipEntry;

public final class MDFeUtils {
	private MDFeUtils() {
	}

	/** The send status of a manifest's documents. */
	public static final class StatusEnvio {
		public static final String NAO_ENVIADO = "N";

		private StatusEnvio() {
		}
	}

	/** A file of a zip: its entry and its bytes. */
	public static class ZipEntryInfo {
		public final ZipEntry zipEntry;
		public final byte[] content;

		public ZipEntryInfo(ZipEntry zipEntry, byte[] content) {
			this.zipEntry = zipEntry;
			this.content = content;
		}
	}

	/** The engine's report of the service as the response: the stand-in's report is empty, so nothing is written. */
	public static void montaResultado(ServiceContext ctx, MDFeHelper.RelatorioServicoMdfe relatorio) throws Exception {
	}

	/** The company of the load order that issues its own MDF-e: none is configured here. */
	public static java.math.BigDecimal buscaEmpEmissaoPropriaMDFE(java.math.BigDecimal ordemCarga, java.math.BigDecimal codEmp, br.com.meldaria.jape.dao.JdbcWrapper jdbc) throws Exception {
		return null;
	}
}

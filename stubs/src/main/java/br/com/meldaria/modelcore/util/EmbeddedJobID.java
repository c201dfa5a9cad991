// Stands in for the platform's br.com.meldaria.modelcore.util.EmbeddedJobID: the ids of the platform's own scheduled jobs.
package br.com.meldaria.modelcore.util;

import java.math.BigDecimal;

public final class EmbeddedJobID {
	/** The job that builds the quick sale's product search tokens. */
	public static final BigDecimal GERADOR_TOKEN_PROD_CVR = BigDecimal.valueOf(1);

	private EmbeddedJobID() {
	}
}

// Stands in for the platform's br.com.meldaria.acaoagendada.ScheduledActionsUtils: the platform's scheduler of its own jobs (plain stand-in).
package br.com.meldaria.acaoagendada;

import java.math.BigDecimal;

public final class ScheduledActionsUtils {
	private ScheduledActionsUtils() {
	}

	/** The scheduler would reread the job's settings: nothing here. */
	public static void refreshInternalJob(BigDecimal jobId) throws Exception {
	}
}

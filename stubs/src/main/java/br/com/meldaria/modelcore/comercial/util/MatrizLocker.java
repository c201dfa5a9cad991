// Stands in for the platform's br.com.meldaria.modelcore.comercial.util.MatrizLocker: keeps the turnover matrices and the consolidation from running at the same time, in this process.
package br.com.meldaria.modelcore.comercial.util;

import com.meldaria.util.ResourceLock;

public final class MatrizLocker {
	private static final String CONSOLIDACAO = "br.com.meldaria.modelcore.comercial.util.MatrizLocker.consolidacao";
	private static int matrizesRodando;

	private MatrizLocker() {
	}

	/** True while a matrix runs. */
	public static synchronized boolean hasMatrizRunning() {
		return matrizesRodando > 0;
	}

	/** The consolidation's lock, waited for; the first consolidation (limpeza) takes the same lock. */
	public static ResourceLock.LockHandle acquireConsolidationLock(boolean limpeza) {
		return ResourceLock.getDistributedLock(CONSOLIDACAO, true);
	}
}

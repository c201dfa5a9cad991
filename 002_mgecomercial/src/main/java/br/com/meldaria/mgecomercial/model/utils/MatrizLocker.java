/*
 * Counts the matrix runs active in this JVM and coordinates them with the turnover consolidation
 * job through a named ResourceLock. matrizStarted refuses to start while a full consolidation
 * holds the lock, and callers pair it with matrizFinished. The consolidation side takes the lock
 * through acquireConsolidationLock, tagging it as full or not, and can check hasMatrizRunning.
 */
package br.com.meldaria.mgecomercial.model.utils;

import com.meldaria.util.ResourceLock;

public class MatrizLocker {
	private final static String LOCK_KEY = "lock.job.consolidacao.giro",
			FULL_CONSOLIDATION_PROP = "consolidacao.giro.completa";
	/**
	 * Started minus finished runs; read and written only inside synchronized(mutex).
	 */
	private static int runningMatrizCount = 0;
	private static Object mutex = new Object();

	public static class MatrizLockFailException extends Exception {
		public MatrizLockFailException(String error) {
			super(error);
		}
	}

	public static void matrizStarted() throws MatrizLockFailException {
		synchronized (mutex) {
			ResourceLock.LockHandle curlkh = ResourceLock.getCurretLockHandle(LOCK_KEY);
			ResourceLock.LockHandle lkh = null;
			try {
				// With no current holder, no consolidation is running, so the count is incremented
				// without taking the lock.
				if (curlkh != null) {
					boolean fullConsolidation = (Boolean) curlkh.getProperty(FULL_CONSOLIDATION_PROP);
					if (fullConsolidation)
						throw new MatrizLockFailException("Uma consolidação de giro completa está sendo executada neste momento, tente novamente em alguns minutos.");
					// Tenta abrir o lock do job de consolidação (para não haver outro ao
					// mesmo tempo)
					lkh = ResourceLock.getLock(LOCK_KEY);
				}
				// Reached only when no full consolidation was found; any lock taken above is
				// released in finally right after.
				runningMatrizCount++;
				mutex.notifyAll();
			} finally {
				// Libera o lock obtido acima
				ResourceLock.release(lkh);
			}
		}
	}

	public static void matrizFinished() {
		synchronized (mutex) {
			runningMatrizCount--;
		}
	}

	/**
	 * codRel is ignored; this behaves like the no-argument version.
	 */
	public static void matrizStarted(java.math.BigDecimal codRel) throws MatrizLockFailException {
		matrizStarted();
	}

	public static void matrizFinished(java.math.BigDecimal codRel) {
		matrizFinished();
	}

	public static boolean hasMatrizRunning() {
		synchronized (mutex) {
			return runningMatrizCount > 0;
		}
	}

	/**
	 * Sets the flag that matrizStarted reads from the current holder; the caller must release the
	 * returned handle.
	 */
	public static ResourceLock.LockHandle acquireConsolidationLock(boolean fullConsolidation) {
		ResourceLock.LockHandle lk = ResourceLock.getLock(LOCK_KEY);
		lk.putProperty(FULL_CONSOLIDATION_PROP, fullConsolidation);
		return lk;
	}

}

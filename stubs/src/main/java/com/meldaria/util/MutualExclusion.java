// Stands in for the platform's com.meldaria.util.MutualExclusion: kinds of work that must not run at the same time, in this process.
package com.meldaria.util;

import java.util.HashMap;
import java.util.Map;

public final class MutualExclusion {
	private static final Map<String, Integer> RUNNING = new HashMap<String, Integer>();

	private MutualExclusion() {
	}

	public static final class Handle {
		private final String name;

		private Handle(String name) {
			this.name = name;
		}
	}

	/** Waits while any of the excluded kinds runs, then registers the kind as running. */
	public static Handle registryAndWait(String name, String... excluded) throws InterruptedException {
		synchronized (RUNNING) {
			while (anyRunning(excluded)) {
				RUNNING.wait();
			}
			Integer n = RUNNING.get(name);
			RUNNING.put(name, n == null ? 1 : n + 1);
		}
		return new Handle(name);
	}

	private static boolean anyRunning(String[] names) {
		for (String n : names) {
			if (RUNNING.containsKey(n)) {
				return true;
			}
		}
		return false;
	}

	/** The kind stops running; null is ignored. */
	public static void close(Handle handle) {
		if (handle == null) {
			return;
		}
		synchronized (RUNNING) {
			Integer n = RUNNING.get(handle.name);
			if (n != null && n > 1) {
				RUNNING.put(handle.name, n - 1);
			} else {
				RUNNING.remove(handle.name);
			}
			RUNNING.notifyAll();
		}
	}
}

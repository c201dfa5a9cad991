// Stands in for the platform's com.meldaria.util.UIDGenerator: unique ids.
package com.meldaria.util;

import java.util.UUID;

public final class UIDGenerator {
	private UIDGenerator() {
	}

	/** A new id, unique on this machine and elsewhere: 32 hexadecimal digits. */
	public static String getNextID() {
		return UUID.randomUUID().toString().replace("-", "");
	}
}

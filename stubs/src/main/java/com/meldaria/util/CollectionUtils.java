// Stands in for the platform's com.meldaria.util.CollectionUtils: checks on collections.
package com.meldaria.util;

import java.util.Collection;

public final class CollectionUtils {
	private CollectionUtils() {
	}

	public static boolean isNotEmpty(Collection<?> values) {
		return values != null && !values.isEmpty();
	}

	public static boolean isEmpty(Collection<?> collection) {
		return collection == null || collection.isEmpty();
	}
}

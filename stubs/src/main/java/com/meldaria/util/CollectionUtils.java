// Stands in for the platform's com.meldaria.util.CollectionUtils: collection helpers.
package com.meldaria.util;

import java.util.Collection;

public final class CollectionUtils {
	private CollectionUtils() {
	}

	public static boolean isEmpty(Collection<?> collection) {
		return collection == null || collection.isEmpty();
	}

	public static boolean isNotEmpty(Collection<?> collection) {
		return !isEmpty(collection);
	}
}

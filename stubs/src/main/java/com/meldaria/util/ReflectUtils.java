// Stands in for the platform's com.meldaria.util.ReflectUtils: collections turned into maps by a key of each item.
package com.meldaria.util;

import java.util.Collection;
import java.util.Map;

public final class ReflectUtils {
	private ReflectUtils() {
	}

	/** Builds the key of an item. */
	public interface KeyBuilder {
		Object build(Object item);
	}

	/** A new map of the class given holding each item under its key, in the collection's order; null for an empty collection. */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public static Map buildMapFromCollection(Collection<?> items, KeyBuilder keyBuilder, Class<? extends Map> mapType) throws Exception {
		if (items == null || items.isEmpty()) {
			return null;
		}
		Map map = mapType.newInstance();
		for (Object item : items) {
			map.put(keyBuilder.build(item), item);
		}
		return map;
	}

	/** A hash map of the items under their keys (null for an empty collection). */
	@SuppressWarnings("rawtypes")
	public static Map buildMapFromCollection(Collection<?> items, KeyBuilder keyBuilder) throws Exception {
		return buildMapFromCollection(items, keyBuilder, java.util.HashMap.class);
	}
}

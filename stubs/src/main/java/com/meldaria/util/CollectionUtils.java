// Stands in for the platform's com.meldaria.util.CollectionUtils: the collection utilities.
package com.meldaria.util;

public class CollectionUtils {
}

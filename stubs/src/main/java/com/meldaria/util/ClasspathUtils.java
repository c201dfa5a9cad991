// Stands in for the platform's com.meldaria.util.ClasspathUtils: the class path utilities.
package com.meldaria.util;

public class ClasspathUtils {
}

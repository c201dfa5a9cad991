// Stands in for the platform's com.meldaria.util.ClasspathUtils: loads classes by name.
package com.meldaria.util;

public final class ClasspathUtils {
	private ClasspathUtils() {
	}

	/** The class by its name, from the current thread's class loader. */
	public static Class<?> getClassFromContextClassLoader(String name) throws ClassNotFoundException {
		return Class.forName(name, true, Thread.currentThread().getContextClassLoader());
	}
}

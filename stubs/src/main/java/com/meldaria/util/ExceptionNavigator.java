// Stands in for the platform's com.meldaria.util.ExceptionNavigator: walks an exception's chain of causes.
package com.meldaria.util;

public final class ExceptionNavigator {
	private ExceptionNavigator() {
	}

	/** The first message, along the chain of causes, that is not empty; the exception's own text when none is. */
	public static String getFirstNotEmptyMessage(Throwable e) {
		for (Throwable t = e; t != null; t = t.getCause() == t ? null : t.getCause()) {
			if (t.getMessage() != null && !t.getMessage().trim().isEmpty()) {
				return t.getMessage();
			}
		}
		return String.valueOf(e);
	}
}

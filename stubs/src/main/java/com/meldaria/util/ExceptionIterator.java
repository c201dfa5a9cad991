// Stands in for the platform's com.meldaria.util.ExceptionIterator: looks along an exception's chain of causes.
package com.meldaria.util;

public final class ExceptionIterator {
	private ExceptionIterator() {
	}

	/** True when the exception or one of its causes is of the type. */
	public static boolean isCausedBy(Throwable e, Class<? extends Throwable> type) {
		for (Throwable t = e; t != null; t = t.getCause() == t ? null : t.getCause()) {
			if (type.isInstance(t)) {
				return true;
			}
		}
		return false;
	}

	/** The first message along the chain of causes, or the exception's own text when none has one. */
	public static String getFirstMessage(Throwable e) {
		for (Throwable t = e; t != null; t = t.getCause() == t ? null : t.getCause()) {
			if (t.getMessage() != null) {
				return t.getMessage();
			}
		}
		return String.valueOf(e);
	}
}

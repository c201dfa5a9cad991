// Stands in for the platform's br.com.meldaria.modelcore.MGEModelException: the failure that a service reports to its caller.
package br.com.meldaria.modelcore;

public class MGEModelException extends Exception {
	private static final long serialVersionUID = 1L;

	public MGEModelException(String message) {
		super(message);
	}

	public MGEModelException(Throwable cause) {
		super(messageOf(cause), cause);
	}

	public MGEModelException(String message, Throwable cause) {
		super(message, cause);
	}

	private static String messageOf(Throwable cause) {
		Throwable t = cause;
		while (t != null && t.getMessage() == null && t.getCause() != null && t.getCause() != t) {
			t = t.getCause();
		}
		return t == null ? null : (t.getMessage() == null ? t.toString() : t.getMessage());
	}

	/** Throws e itself when it is already an MGEModelException, else e wrapped in one. */
	public static void throwMe(Throwable e) throws MGEModelException {
		if (e instanceof MGEModelException) {
			throw (MGEModelException) e;
		}
		throw new MGEModelException(e);
	}
}

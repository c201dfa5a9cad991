// Stands in for the platform's br.com.meldaria.jape.PersistenceException: a failure raised while saving an entity.
package br.com.meldaria.jape;

public class PersistenceException extends Exception {
	private static final long serialVersionUID = 1L;

	public PersistenceException(String message) {
		super(message);
	}

	public PersistenceException(String message, Throwable cause) {
		super(message, cause);
	}
}

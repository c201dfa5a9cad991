// Stands in for the platform's br.com.meldaria.jape.PKNullElementError: a key read from a record lacks one of its parts.
package br.com.meldaria.jape;

public class PKNullElementError extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public PKNullElementError(String field) {
		super("A chave não tem o campo " + field + ".");
	}
}

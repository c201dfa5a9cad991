// Stands in for the platform's br.com.meldaria.ws.BusinessException: a business rule's failure reported to the caller.
package br.com.meldaria.ws;

public class BusinessException extends Exception {
	private static final long serialVersionUID = 1L;

	public BusinessException(String message) {
		super(message);
	}
}

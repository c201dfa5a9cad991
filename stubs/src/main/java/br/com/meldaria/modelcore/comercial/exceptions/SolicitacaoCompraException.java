// Stands in for the platform's br.com.meldaria.modelcore.comercial.exceptions.SolicitacaoCompraException: a failure of the purchase requests' engine.
package br.com.meldaria.modelcore.comercial.exceptions;

public class SolicitacaoCompraException extends Exception {
	private static final long serialVersionUID = 1L;

	public SolicitacaoCompraException(String message) {
		super(message);
	}
}

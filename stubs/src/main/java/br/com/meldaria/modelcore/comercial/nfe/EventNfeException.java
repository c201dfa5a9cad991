// Stands in for the platform's br.com.meldaria.modelcore.comercial.nfe.EventNfeException: the authority's refusal of an NF-e event.
package br.com.meldaria.modelcore.comercial.nfe;

public class EventNfeException extends Exception {
	private static final long serialVersionUID = 1L;

	public EventNfeException(String message) {
		super(message);
	}
}

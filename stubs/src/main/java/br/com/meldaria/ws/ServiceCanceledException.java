// Stands in for the platform's br.com.meldaria.ws.ServiceCanceledException: a service that stops to let the client answer the events it sent.
package br.com.meldaria.ws;

/** Unchecked: the services throw it from methods that declare only their model exception. */
public class ServiceCanceledException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public ServiceCanceledException() {
		super("Serviço cancelado: aguardando a resposta do cliente aos eventos enviados.");
	}
}

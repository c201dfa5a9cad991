// Stands in for the platform's br.com.meldaria.ws.ServiceCanceledException: a service that stops to let the client answer the events it sent.
package br.com.meldaria.ws;

public class ServiceCanceledException extends Exception {
	private static final long serialVersionUID = 1L;

	public ServiceCanceledException() {
		super("Serviço cancelado: aguardando a resposta do cliente aos eventos enviados.");
	}
}

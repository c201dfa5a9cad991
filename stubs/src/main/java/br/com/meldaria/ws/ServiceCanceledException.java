// Stands in for the platform's br.com.meldaria.ws.ServiceCanceledException: a service stopped on purpose, its client events telling the client why.
package br.com.meldaria.ws;

public class ServiceCanceledException extends Exception {
	private static final long serialVersionUID = 1L;

	public ServiceCanceledException() {
		super("Serviço cancelado.");
	}

	public ServiceCanceledException(String message) {
		super(message);
	}
}

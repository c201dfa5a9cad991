// Stands in for the platform's br.com.meldaria.jape.InstanceNotFoundException: the data layer found no row for a key.
package br.com.meldaria.jape;

public class InstanceNotFoundException extends Exception {
	private static final long serialVersionUID = 1L;

	public InstanceNotFoundException(String message) {
		super(message);
	}
}

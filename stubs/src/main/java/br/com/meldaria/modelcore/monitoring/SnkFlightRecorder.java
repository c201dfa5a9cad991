// Stands in for the platform's br.com.meldaria.modelcore.monitoring.SnkFlightRecorder: the platform's operation monitor (plain stand-in: records nothing).
package br.com.meldaria.modelcore.monitoring;

public final class SnkFlightRecorder {
	private static final SnkFlightRecorder INSTANCE = new SnkFlightRecorder();

	private SnkFlightRecorder() {
	}

	public static SnkFlightRecorder getSingleton() {
		return INSTANCE;
	}

	/** The monitor would note the operation's properties: nothing is noted here. */
	public void addOperationProperty(Object... namesAndValues) {
	}
}

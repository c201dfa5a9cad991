// Stands in for the platform's br.com.meldaria.modelcore.process.telemetry.Trace: the platform's tracing of the processes' spans (plain stand-in: nothing is recorded).
package br.com.meldaria.modelcore.process.telemetry;

public final class Trace {
	private Trace() {
	}

	/** A span of a process; nothing of it is recorded. */
	public static class Span {
		public void setContext(String context) {
		}

		public void markAsParent() {
		}

		public void end() {
		}
	}

	public static Span start(String module, Object parent, String name) {
		return new Span();
	}
}

// Stands in for the platform's br.com.meldaria.modelcore.util.ReportException: a failure of the report engine.
package br.com.meldaria.modelcore.util;

public class ReportException extends Exception {
	private static final long serialVersionUID = 1L;

	public ReportException(String message) {
		super(message);
	}
}

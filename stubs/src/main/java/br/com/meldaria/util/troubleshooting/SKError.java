// Stands in for the platform's br.com.meldaria.util.troubleshooting.SKError: registers an error with its code and hands the error back.
package br.com.meldaria.util.troubleshooting;

public final class SKError {
	private SKError() {
	}

	public static <T extends Throwable> T registry(TSLevel level, String code, T error) {
		return error;
	}
}

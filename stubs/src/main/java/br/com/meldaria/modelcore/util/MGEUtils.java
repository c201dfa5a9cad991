// Stands in for the platform's br.com.meldaria.modelcore.util.MGEUtils: the core's small utilities.
package br.com.meldaria.modelcore.util;

import java.math.BigDecimal;

public final class MGEUtils {
	private MGEUtils() {
	}

	/** The value's digits in the mask's # places, left-padded with zeros, e.g. "#.##.###" and 101001 give "1.01.001". */
	public static String applyMask(String mask, BigDecimal value) {
		String digits = value.toBigInteger().toString();
		if (mask == null) {
			return digits;
		}
		int places = 0;
		for (char c : mask.toCharArray()) {
			if (c == '#') {
				places++;
			}
		}
		StringBuilder padded = new StringBuilder(digits);
		while (padded.length() < places) {
			padded.insert(0, '0');
		}
		StringBuilder out = new StringBuilder();
		int next = padded.length() - places;
		out.append(padded, 0, Math.max(next, 0));
		for (char c : mask.toCharArray()) {
			out.append(c == '#' ? padded.charAt(next++) : c);
		}
		return out.toString();
	}
}

// Stands in for the platform's br.com.meldaria.parameter.client.ListBuilder: reads lists given as parameter text.
package br.com.meldaria.parameter.client;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;

public final class ListBuilder {
	private ListBuilder() {
	}

	/** "1,2, 3" (commas or semicolons) as the numbers 1, 2 and 3. */
	public static java.util.List<BigDecimal> buildNumericListFromParameter(String parameter) {
		java.util.List<BigDecimal> result = new ArrayList<BigDecimal>();
		for (String s : parameter.split("[,;]")) {
			if (s.trim().length() > 0) {
				result.add(new BigDecimal(s.trim()));
			}
		}
		return result;
	}
}

// Stands in for the platform's com.meldaria.util.StringFormat: text written into a mask.
package com.meldaria.util;

public class StringFormat {

	/** Each '#' of the mask takes the text's next character, other mask characters stay: "1198" with "(##) ##" gives "(11) 98". */
	public String format(String text, String mask) {
		StringBuilder result = new StringBuilder();
		int next = 0;
		for (char m : mask.toCharArray()) {
			if (m != '#') {
				result.append(m);
			} else if (next < text.length()) {
				result.append(text.charAt(next++));
			}
		}
		return result.toString();
	}
}

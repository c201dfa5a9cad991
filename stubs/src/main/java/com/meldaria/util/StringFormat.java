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

	private String pattern;

	/** The mask that format(text) writes into; a mask led by %rev% is filled from its end. */
	public void setPattern(String pattern) {
		this.pattern = pattern;
	}

	/** The text written into the pattern, as format(text, mask) does; %rev% fills from the right. */
	public String format(String text) {
		String t = text == null ? "" : text;
		if (pattern.startsWith("%rev%")) {
			String mask = new StringBuilder(pattern.substring(5)).reverse().toString();
			return new StringBuilder(format(new StringBuilder(t).reverse().toString(), mask)).reverse().toString();
		}
		return format(t, pattern);
	}
}

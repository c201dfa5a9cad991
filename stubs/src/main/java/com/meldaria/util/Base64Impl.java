// Stands in for the platform's com.meldaria.util.Base64Impl: Base64 coding.
package com.meldaria.util;

public final class Base64Impl {
	private Base64Impl() {
	}

	/** The bytes of the Base64 text; line breaks and blanks in it are ignored, null gives null. */
	public static byte[] decode(String text) {
		if (text == null) {
			return null;
		}
		return java.util.Base64.getDecoder().decode(text.replaceAll("\\s", ""));
	}

	public static String encode(byte[] data) {
		return java.util.Base64.getEncoder().encodeToString(data);
	}
}

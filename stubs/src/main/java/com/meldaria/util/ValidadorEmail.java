// Stands in for the platform's com.meldaria.util.ValidadorEmail: checks the form of an e-mail address.
package com.meldaria.util;

import java.util.regex.Pattern;

public final class ValidadorEmail {
	private static final Pattern EMAIL = Pattern.compile("^[\\w.%+-]+@[\\w-]+(\\.[\\w-]+)*\\.[A-Za-z]{2,}$");

	private ValidadorEmail() {
	}

	/** True for a name, an @ and a domain with at least one dot, with no blanks. */
	public static boolean isValid(String email) {
		return email != null && EMAIL.matcher(email.trim()).matches();
	}
}

// Stands in for the platform's com.meldaria.util.PasswordFormat: the forms in which the users' passwords are kept (TSIUSU.INTERNO); a sign-in piece, plain stand-in.
package com.meldaria.util;

import java.security.MessageDigest;

public class PasswordFormat {
	/** The old ten-character form of a password: the text itself, cut or filled with blanks to ten. */
	public static String format(String senha) {
		String s = senha == null ? "" : senha;
		return s.length() >= 10 ? s.substring(0, 10) : String.format("%-10s", s);
	}

	/** The current form: the MD5 of the user's name and the password, in hexadecimal. */
	public static String getSenhaHexMD5(String nomeUsu, String senha) throws Exception {
		byte[] hash = MessageDigest.getInstance("MD5").digest(((nomeUsu == null ? "" : nomeUsu) + (senha == null ? "" : senha)).getBytes("UTF-8"));
		StringBuilder hex = new StringBuilder();
		for (byte b : hash) {
			hex.append(String.format("%02x", b));
		}
		return hex.toString();
	}
}

// Stands in for the platform's com.meldaria.util.ValidadorCpfCnpj: checks a CPF (type 1) or CNPJ (type 2) by its check digits.
package com.meldaria.util;

public class ValidadorCpfCnpj {
	private String number;
	private int typenumber;

	public void setNumber(String number) {
		this.number = number;
	}

	public void setTypenumber(int typenumber) {
		this.typenumber = typenumber;
	}

	/** Digits only (dots, dashes and slashes are dropped); 11 for a CPF, 14 for a CNPJ; not all alike; both check digits right. */
	public boolean isValid() {
		String digits = number == null ? "" : number.replaceAll("[.\\-/\\s]", "");
		int size = typenumber == 2 ? 14 : 11;
		if (!digits.matches("\\d{" + size + "}") || digits.matches("(\\d)\\1*")) {
			return false;
		}
		return checkDigit(digits, size - 2) == digits.charAt(size - 2) - '0' && checkDigit(digits, size - 1) == digits.charAt(size - 1) - '0';
	}

	/** The check digit of the first n digits: weights n+1 down to 2 for a CPF, 2 to 9 repeated from the right for a CNPJ. */
	private int checkDigit(String digits, int n) {
		int sum = 0;
		for (int i = 0; i < n; i++) {
			int weight = typenumber == 2 ? 2 + (n - 1 - i) % 8 : n + 1 - i;
			sum += (digits.charAt(i) - '0') * weight;
		}
		int rest = sum % 11;
		return rest < 2 ? 0 : 11 - rest;
	}
}

// Stands in for the platform's br.com.meldaria.sascomm.SASComm: the client of the vendor's licence server (plain stand-in: it always refuses).
package br.com.meldaria.sascomm;

import java.util.HashMap;
import java.util.Map;

public final class SASComm {
	private SASComm() {
	}

	/** The licensed products: the licence server refuses, so none. */
	public static Map<String, Object> getLicensedProducts() {
		return new HashMap<String, Object>();
	}
}

// Stands in for the platform's br.com.meldaria.modelcore.helper.WmsHelper: the warehouse management (WMS) engine (plain stand-in).
package br.com.meldaria.modelcore.helper;

public class WmsHelper {
	public boolean validaCancelamentoWMS(java.math.BigDecimal p0, boolean p1) throws Exception {
		return false;
	}

	public WmsHelper(java.math.BigDecimal codUsu) {
	}
}

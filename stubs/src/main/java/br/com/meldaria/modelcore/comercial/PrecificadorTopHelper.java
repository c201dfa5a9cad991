// Stands in for the platform's br.com.meldaria.modelcore.comercial.PrecificadorTopHelper: the pricing by operation type engine (plain stand-in).
package br.com.meldaria.modelcore.comercial;

public class PrecificadorTopHelper {
	public static boolean topTemTabelaDePreco(java.math.BigDecimal p0) throws Exception {
		return false;
	}

	public void setCodEmp(java.math.BigDecimal p0) throws Exception {
	}

	public void setCodProj(java.math.BigDecimal p0) throws Exception {
	}

	public java.math.BigDecimal getTabelaPrecoPelaTop() throws Exception {
		return null;
	}

	public PrecificadorTopHelper(java.math.BigDecimal codTipOper) {
	}
}

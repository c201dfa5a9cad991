// Stands in for the platform's br.com.meldaria.modelcore.comercial.PrecoCustoHelper: the price and cost engine (plain stand-in: its queries read the costs that TGFCUS holds, its processes do nothing).
package br.com.meldaria.modelcore.comercial;

import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;

public class PrecoCustoHelper {

	/** The last cost of a product up to :DT (queUltCus.sql beside this class, aliases CUS and CN). */
	public NativeSql abreQueUltCus(JdbcWrapper jdbc) throws Exception {
		return new NativeSql(jdbc, PrecoCustoHelper.class, "queUltCus.sql");
	}

	/** The costs of a product's formula: its raw materials' last costs times their quantities. */
	public NativeSql abreQueSomaCustoFormula(JdbcWrapper jdbc) throws Exception {
		return new NativeSql(jdbc, PrecoCustoHelper.class, "queSomaCustoFormula.sql");
	}

	public java.util.Collection<String> calcularCustoEntradaNota(java.math.BigDecimal p0, br.com.meldaria.jape.dao.JdbcWrapper p1) throws Exception {
		return new java.util.ArrayList();
	}
}

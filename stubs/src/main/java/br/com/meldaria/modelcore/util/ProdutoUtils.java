// Stands in for the platform's br.com.meldaria.modelcore.util.ProdutoUtils: the products' pricing rules (a plain stand-in: no price is found).
package br.com.meldaria.modelcore.util;

import br.com.meldaria.jape.dao.JdbcWrapper;

import java.math.BigDecimal;
import java.sql.Timestamp;

public class ProdutoUtils {
	public ProdutoUtils(JdbcWrapper jdbc) {
	}

	/** The product's price in the partner's price table: none (null). */
	public BigDecimal getPrecoTabela(BigDecimal codProd, BigDecimal codParc, BigDecimal codVend, BigDecimal codTipVenda, Object arg4, Object arg5, Timestamp dataVigor, BigDecimal codEmp) throws Exception {
		return null;
	}
}

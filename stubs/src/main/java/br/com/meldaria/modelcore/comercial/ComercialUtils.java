// Stands in for the platform's br.com.meldaria.modelcore.comercial.ComercialUtils: the core's commercial rules (prices, costs) (plain stand-in).
package br.com.meldaria.modelcore.comercial;

import java.math.BigDecimal;
import java.sql.Timestamp;

public class ComercialUtils {

	public static class PrecoTabela {
		private BigDecimal valorVenda;

		public BigDecimal getValorVenda() {
			return valorVenda;
		}
	}

	/** The core's price of table zero: no price here. */
	public static PrecoTabela obtemPrecoTabelaZero(BigDecimal codProd, BigDecimal codLocal, Timestamp dtRef, String controle) throws Exception {
		return new PrecoTabela();
	}

	/** The core's cost price: none here. */
	public static BigDecimal obtemPrecoCusto(String tipoCusto, String controle, BigDecimal codEmp, BigDecimal codLocal, BigDecimal codProd) throws Exception {
		return null;
	}

	/** The next number of a numbered field: one past the highest the table holds. */
	public static BigDecimal pegaCodigoTGFNUM(String campo, String entidade, String tabela) throws Exception {
		BigDecimal max = br.com.meldaria.jape.sql.NativeSql.getBigDecimal("MAX(" + campo + ")", tabela, null);
		return max == null ? BigDecimal.ONE : max.add(BigDecimal.ONE);
	}

	/** Costs kept by the stock's control: no. */
	public static boolean usaControleCusto() throws Exception {
		return false;
	}

	/** Costs kept by stock location: no. */
	public static boolean usaLocalCusto() throws Exception {
		return false;
	}

	/** Costs kept by company: no. */
	public static boolean usaCustoPorEmpresa() throws Exception {
		return false;
	}
}

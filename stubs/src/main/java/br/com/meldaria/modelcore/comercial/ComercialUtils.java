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

	/** The product's price in price table nuTab (its exception at local 0 and no control), or null. */
	public static BigDecimal obtemPreco2(BigDecimal nuTab, BigDecimal codProd, Timestamp dtRef) throws Exception {
		return obtemPreco3(nuTab, codProd, BigDecimal.ZERO, dtRef, " ");
	}

	/** The product's price in price table nuTab at the local and control (TGFEXC), or null. */
	public static BigDecimal obtemPreco3(BigDecimal nuTab, BigDecimal codProd, BigDecimal codLocal, Timestamp dtRef, String controle) throws Exception {
		return br.com.meldaria.jape.sql.NativeSql.getBigDecimal("VLRVENDA", "TGFEXC", "NUTAB = ? AND CODPROD = ? AND CODLOCAL = ? AND CONTROLE = ?", nuTab, codProd, codLocal == null ? BigDecimal.ZERO : codLocal, trimControleEstoque(controle));
	}

	/** The stock control as kept in the tables: blanks trimmed, an empty one is a single space. */
	public static String trimControleEstoque(String controle) {
		String value = controle == null ? "" : controle.trim();
		return value.isEmpty() ? " " : value;
	}
}

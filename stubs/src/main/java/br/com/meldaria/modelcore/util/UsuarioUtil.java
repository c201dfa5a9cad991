// Stands in for the platform's br.com.meldaria.modelcore.util.UsuarioUtil: the users' rules of notes by seller, from the sellers' table, and a list of values for SQL.
package br.com.meldaria.modelcore.util;

import br.com.meldaria.modelcore.comercial.ComercialUtils;

import java.math.BigDecimal;
import java.util.Collection;

public final class UsuarioUtil {
	private UsuarioUtil() {
	}

	/** The values as a list for an SQL IN: "1, 2, 3"; text values quoted. */
	public static String buildJDBCParamListValues(Collection<?> values) {
		StringBuilder sb = new StringBuilder();
		for (Object v : values) {
			sb.append(sb.length() == 0 ? "" : ", ");
			sb.append(v instanceof Number ? (v instanceof BigDecimal ? ((BigDecimal) v).toPlainString() : v.toString()) : "'" + String.valueOf(v).replace("'", "''") + "'");
		}
		return sb.toString();
	}

	/** The user's rule of notes and orders: those of the user's seller (TSIUSU.CODVEND) and of the sellers under it; none when the user has no seller. */
	public static String buildRegraNotasPedidos(BigDecimal codUsu, String prefixo, boolean flag) throws Exception {
		BigDecimal codVend = ComercialUtils.getVendedorUsuLogado(codUsu);
		return codVend == null ? null : buildRegraNotasPedidos(codUsu, prefixo, flag, codVend, true);
	}

	/** The rule of notes and orders of the seller and of the sellers under it (TGFVEN.CODGER), as prefixo + "CODVEND IN (..)". */
	public static String buildRegraNotasPedidos(BigDecimal codUsu, String prefixo, boolean flag, BigDecimal codVend, boolean flag2) throws Exception {
		Collection<BigDecimal> vendedores = ComercialUtils.getVendedoresSubordinados(codVend);
		vendedores.add(codVend);
		return prefixo + "CODVEND IN (" + buildJDBCParamListValues(vendedores) + ")";
	}

	/** The user's rule of notes and orders over the table alias, as alias + ".CODVEND IN (..)"; none when the user has no seller. */
	public static String buildRegraNotasPedidos(BigDecimal codUsu, String alias) throws Exception {
		return buildRegraNotasPedidos(codUsu, alias + ".", false);
	}

	/** The kinds of manager the user is (letters, E for stock): none here. */
	public static String getTiposDeGerente(BigDecimal codUsu) throws Exception {
		return "";
	}

	/** What the user may see of the partners' registry: here every user may see it all. */
	public static class AcessosCadastroUsuario {
		/** The user's right on an access acronym of the users' screen: no rights are recorded here. */
		public static boolean permitirSigla(String sigla, BigDecimal codUsu, br.com.meldaria.jape.EntityFacade facade) throws Exception {
			return false;
		}

		public static AcessosCadastroUsuario loadAcessos(BigDecimal codUsu, br.com.meldaria.jape.EntityFacade facade) throws Exception {
			return new AcessosCadastroUsuario();
		}

		public boolean exibirReceitas() {
			return true;
		}

		public boolean exibirDespesas() {
			return true;
		}

		public boolean permitirVendas() {
			return true;
		}

		public boolean exibirCliente() {
			return true;
		}

		public boolean exibirFornecedor() {
			return true;
		}

		public boolean permitirCompras() {
			return true;
		}
	}
}

// Stands in for the platform's br.com.meldaria.modelcore.financeiro.util.FinanceiroUtils: the financial titles' rules (plain stand-in).
package br.com.meldaria.modelcore.financeiro.util;

import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.comercial.LiberacaoSolicitada;

import java.math.BigDecimal;

public final class FinanceiroUtils {
	private FinanceiroUtils() {
	}

	/** A release that a rule asked for. */
	public static class Liberacao {
		public LiberacaoSolicitada getLiberacaoSolicitada() {
			return null;
		}
	}

	/** No discount needs a release. */
	public static Liberacao validarDesconto(DynamicVO finVO, BigDecimal codUsu) throws Exception {
		return null;
	}

	public static class PrazoVencimento {
		public Object getDtVenc() throws Exception {
			return null;
		}

		public Object getPrazo() throws Exception {
			return null;
		}
	}

	public static br.com.meldaria.modelcore.financeiro.util.FinanceiroUtils.PrazoVencimento getPrazoVencimento(java.math.BigDecimal p0, java.math.BigDecimal p1, java.sql.Timestamp p2) throws Exception {
		return null;
	}

	public static br.com.meldaria.modelcore.financeiro.util.FinanceiroUtils.PrazoVencimento getPrazoVencimento(java.math.BigDecimal p0, Object p1, java.sql.Timestamp p2) throws Exception {
		return null;
	}

	public static boolean estornarFinanceiroFaturamentoMisto(br.com.meldaria.jape.dao.JdbcWrapper p0, br.com.meldaria.jape.vo.DynamicVO p1) throws Exception {
		return false;
	}

	public static boolean agruparFinanceiroFaturamentoMisto(br.com.meldaria.jape.vo.DynamicVO p0, boolean p1) throws Exception {
		return false;
	}

	public static Object getPosCtaCmc7(java.math.BigDecimal p0) throws Exception {
		return null;
	}

	public static void calculaTaxaTipoNegociacao(br.com.meldaria.jape.vo.DynamicVO p0) throws Exception {
	}

	/** The account as the bank's CMC7 position writes it: left as given. */
	public static String getStrConta(String conta, Object posicao) throws Exception {
		return conta;
	}
}

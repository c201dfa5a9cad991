// Stands in for the platform's br.com.meldaria.modelcore.comercial.CentralFaturamento: the invoicing engine (plain stand-in).
package br.com.meldaria.modelcore.comercial;

public class CentralFaturamento {
	public static class ConfiguracaoFaturamento {
		public void setTipMovDest(String p0) throws Exception {
		}
	}

	public java.math.BigDecimal gerarNotaComplementoCupomFiscal(java.util.Collection p0, String p1, br.com.meldaria.jape.dao.JdbcWrapper p2) throws Exception {
		return null;
	}

	public void validarAtualizacaoFinanceira(br.com.meldaria.jape.vo.DynamicVO p0, br.com.meldaria.jape.vo.DynamicVO p1, String p2) throws Exception {
	}

	public boolean recalcularPreco(br.com.meldaria.jape.vo.DynamicVO p0, br.com.meldaria.jape.vo.DynamicVO p1, br.com.meldaria.jape.vo.DynamicVO p2, br.com.meldaria.jape.vo.DynamicVO p3) throws Exception {
		return false;
	}

	public void refazVlrDesc(br.com.meldaria.jape.vo.DynamicVO p0, br.com.meldaria.jape.vo.DynamicVO p1) throws Exception {
	}

	public void setConfiguracaoFaturamento(ConfiguracaoFaturamento p0) throws Exception {
	}
}

// Stands in for the platform's br.com.meldaria.modelcore.financeiro.helper.BaixaHelper: the financial titles' write-off engine (plain stand-in).
package br.com.meldaria.modelcore.financeiro.helper;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.modelcore.dwfdata.vo.tgf.FinanceiroVO;
import br.com.meldaria.modelcore.financeiro.util.DadosBaixa;

import java.math.BigDecimal;
import java.sql.Timestamp;

/** No title is written off: nothing is pending release and no pending title is created. */
public class BaixaHelper {

	public BaixaHelper(BigDecimal nuFin, BigDecimal codUsu) {
	}

	/** The next settlement number: one past the greatest that TGFFRE (AcertoFrete) holds. */
	public static BigDecimal getProximoNumeroAcertoFrete(EntityFacade dwfFacade) throws Exception {
		return br.com.meldaria.jape.sql.NativeSql.getBigDecimal("NVL(MAX(NUACERTO), 0) + 1", "TGFFRE", null);
	}

	public void setIncluiAcertoFrete(boolean incluiAcertoFrete) {
	}

	public void setIncluirMovimentoBancario(boolean incluirMovimentoBancario) {
	}

	public DadosBaixa montaDadosBaixa(Timestamp dtBaixa, boolean... opcoes) throws Exception {
		return new DadosBaixa();
	}

	public void setDadosBaixa(DadosBaixa dadosBaixa) {
	}

	public void baixar(DadosBaixa dadosBaixa) throws Exception {
	}

	public boolean hasLiberacoesPendentes() {
		return false;
	}

	public BigDecimal getNumeroPendencia() {
		return null;
	}

	public double incluirOutrosImpostosMensais(FinanceiroVO financeiroVO) throws Exception {
		return 0d;
	}
}

// Stands in for the platform's br.com.meldaria.modelcore.comercial.CentralFinanceiro: the core's engine of a note's financial titles (plain stand-in).
package br.com.meldaria.modelcore.comercial;

import br.com.meldaria.jape.vo.DynamicVO;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;

public class CentralFinanceiro {

	public void inicializaNota(DynamicVO cabVO, DynamicVO oldCabVO) throws Exception {
	}

	/** The core would (re)build the note's titles: none here. */
	public void checarFinanceiro() throws Exception {
	}

	/** The titles the core would build, only simulated: none here. */
	public Collection<DynamicVO> checarFinanceiro(boolean simular) throws Exception {
		return new ArrayList<DynamicVO>();
	}

	public void excluiFinanceiro(BigDecimal nuNota) throws Exception {
	}

	public static BigDecimal getValorEntrada(BigDecimal nuNota) throws Exception {
		return BigDecimal.ZERO;
	}

	public static Timestamp getDtPrimeiraParcela(BigDecimal nuNota) throws Exception {
		return null;
	}

	public void refazerFinanceiro() throws Exception {
	}

	public static class FinanceiroInfo {
	}

	public br.com.meldaria.modelcore.comercial.CentralFinanceiro.FinanceiroInfo getCamposSomenteLeitura(java.math.BigDecimal p0, java.math.BigDecimal p1) throws Exception {
		return null;
	}

	public static boolean isTruncarParcelas(br.com.meldaria.jape.vo.DynamicVO p0) throws Exception {
		return false;
	}

	public static boolean isArredondarPrimeiraParcela(br.com.meldaria.jape.vo.DynamicVO p0) throws Exception {
		return false;
	}

	public void inicializaNota(java.math.BigDecimal p0) throws Exception {
	}

	public Object fixarPrimeiroVcto() throws Exception {
		return null;
	}

	public Object abrirPopupTiposNegociacao() throws Exception {
		return null;
	}

	public java.sql.Timestamp dataBaseVencimento() throws Exception {
		return null;
	}
}

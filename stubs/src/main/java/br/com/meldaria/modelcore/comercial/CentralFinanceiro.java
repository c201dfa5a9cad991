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

	/** The core would rebuild the note's titles: none here. */
	public void refazerFinanceiro() throws Exception {
	}
}

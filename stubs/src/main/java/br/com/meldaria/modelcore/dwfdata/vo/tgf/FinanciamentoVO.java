// Stands in for the platform's br.com.meldaria.modelcore.dwfdata.vo.tgf.FinanciamentoVO: the typed value object of a note's financing, a proxy over DynamicVO.
package br.com.meldaria.modelcore.dwfdata.vo.tgf;

import br.com.meldaria.jape.vo.DynamicVO;

public interface FinanciamentoVO extends DynamicVO {
	java.math.BigDecimal getVLRENTRADA();

	java.math.BigDecimal getVLRFINANCIADO();
}

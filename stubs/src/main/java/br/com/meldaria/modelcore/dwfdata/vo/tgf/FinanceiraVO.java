// Stands in for the platform's br.com.meldaria.modelcore.dwfdata.vo.tgf.FinanceiraVO: the typed value object of a finance company, a proxy over DynamicVO.
package br.com.meldaria.modelcore.dwfdata.vo.tgf;

import br.com.meldaria.jape.vo.DynamicVO;

public interface FinanceiraVO extends DynamicVO {
	java.math.BigDecimal getCODPARC();
}

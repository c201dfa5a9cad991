// Stands in for the platform's br.com.meldaria.modelcore.dwfdata.vo.tgf.ImpostoFinanceiroVO: the typed value object of a tax of a financial title, a proxy over DynamicVO.
package br.com.meldaria.modelcore.dwfdata.vo.tgf;

import br.com.meldaria.jape.vo.DynamicVO;

import java.math.BigDecimal;

public interface ImpostoFinanceiroVO extends DynamicVO {
	BigDecimal getCODIMP();

	BigDecimal getVALOR();
}

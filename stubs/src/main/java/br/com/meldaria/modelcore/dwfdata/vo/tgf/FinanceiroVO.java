// Stands in for the platform's br.com.meldaria.modelcore.dwfdata.vo.tgf.FinanceiroVO: the typed value object of a financial title (TGFFIN), a proxy over DynamicVO.
package br.com.meldaria.modelcore.dwfdata.vo.tgf;

import br.com.meldaria.jape.vo.DynamicVO;

public interface FinanceiroVO extends DynamicVO {
}

// Stands in for the platform's br.com.meldaria.modelcore.dwfdata.vo.tgf.VendedorVO: the typed value object of a seller (TGFVEN), a proxy over DynamicVO.
package br.com.meldaria.modelcore.dwfdata.vo.tgf;

import br.com.meldaria.jape.vo.DynamicVO;

public interface VendedorVO extends DynamicVO {
	java.math.BigDecimal getCODPARC();
}

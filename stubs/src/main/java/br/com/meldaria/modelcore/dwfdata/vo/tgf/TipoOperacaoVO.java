// Stands in for the platform's br.com.meldaria.modelcore.dwfdata.vo.tgf.TipoOperacaoVO: the typed value object of an operation type (TGFTOP).
package br.com.meldaria.modelcore.dwfdata.vo.tgf;

import br.com.meldaria.jape.vo.DynamicVO;

public interface TipoOperacaoVO extends DynamicVO {
}

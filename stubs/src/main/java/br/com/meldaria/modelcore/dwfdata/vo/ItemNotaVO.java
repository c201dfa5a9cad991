// Stands in for the platform's br.com.meldaria.modelcore.dwfdata.vo.ItemNotaVO: the typed value object of a note's item (TGFITE), a proxy over DynamicVO.
package br.com.meldaria.modelcore.dwfdata.vo;

import br.com.meldaria.jape.vo.DynamicVO;

import java.math.BigDecimal;

public interface ItemNotaVO extends DynamicVO {
}

// Stands in for the platform's br.com.meldaria.modelcore.dwfdata.vo.ProdutoVO: the typed value object of a product (TGFPRO), a proxy over DynamicVO.
package br.com.meldaria.modelcore.dwfdata.vo;

import br.com.meldaria.jape.vo.DynamicVO;

public interface ProdutoVO extends DynamicVO {
	String getCODVOL();
}

// Stands in for the platform's br.com.meldaria.modelcore.comercial.centrais.ImobilizadoHelper: the fixed-asset engine (a plain stand-in: no depreciation found, asset values left as they are).
package br.com.meldaria.modelcore.comercial.centrais;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.vo.DynamicVO;

import java.math.BigDecimal;

public class ImobilizadoHelper {
	public void setJdbcWrapper(JdbcWrapper jdbc) {
	}

	/** Refuses an apportionment whose assets were depreciated: none are here. */
	public void hasDepreciacao(BigDecimal nuRateio) throws Exception {
	}

	public void carregarNota(DynamicVO cabecalhoVO) throws Exception {
	}

	/** Recalculates the asset's values from the note's item: left as they are. */
	public void calcularValoresImobilizado(DynamicVO imobilizadoVO, DynamicVO itemNotaVO, DynamicVO topVO, EntityFacade facade) throws Exception {
	}
}

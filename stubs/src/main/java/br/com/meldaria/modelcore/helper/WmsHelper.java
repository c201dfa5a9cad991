// Stands in for the platform's br.com.meldaria.modelcore.helper.WmsHelper: the core's warehouse management (plain stand-in).
package br.com.meldaria.modelcore.helper;

import br.com.meldaria.modelcore.dwfdata.vo.ProdutoVO;

import java.math.BigDecimal;

public class WmsHelper {

	/** Stock on the warehouse's receiving docks: none here. */
	public static BigDecimal getEstoqueDocasEntradaPorProduto(BigDecimal codProd, String controle, BigDecimal codLocal, BigDecimal codEmp) throws Exception {
		return BigDecimal.ZERO;
	}

	/** The quantity in another unit: left as it is here. */
	public static BigDecimal converteQuantidadePorUnidadeVolume(ProdutoVO produtoVO, BigDecimal quantidade, String codVolOrigem, String codVolDestino) throws Exception {
		return quantidade;
	}
}

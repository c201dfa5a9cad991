// Stands in for the platform's br.com.meldaria.modelcore.helper.WmsHelper: the warehouse management (WMS) integration (plain stand-in).
package br.com.meldaria.modelcore.helper;

import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.dwfdata.vo.ProdutoVO;
import java.math.BigDecimal;

public final class WmsHelper {
	private WmsHelper() {
	}

	/** Whether the note's company works with the WMS: its TGFEMP.UTILIZAWMS. */
	public static boolean notaUsaWMS(DynamicVO cabVO) throws Exception {
		java.util.Collection<?> found = EntityFacadeFactory.getDWFFacade().findByDynamicFinderAsVO(new br.com.meldaria.jape.util.FinderWrapper("EmpresaFinanceiro", "this.CODEMP = ?", cabVO.asBigDecimal("CODEMP")));
		return !found.isEmpty() && "S".equals(((DynamicVO) found.iterator().next()).asString("UTILIZAWMS"));
	}
	public boolean validaCancelamentoWMS(java.math.BigDecimal p0, boolean p1) throws Exception {
		return false;
	}

	public WmsHelper(java.math.BigDecimal codUsu) {
	}

	/** Stock on the warehouse's receiving docks: none here. */
	public static BigDecimal getEstoqueDocasEntradaPorProduto(BigDecimal codProd, String controle, BigDecimal codLocal, BigDecimal codEmp) throws Exception {
		return BigDecimal.ZERO;
	}

	/** The quantity in another unit: left as it is here. */
	public static BigDecimal converteQuantidadePorUnidadeVolume(ProdutoVO produtoVO, BigDecimal quantidade, String codVolOrigem, String codVolDestino) throws Exception {
		return quantidade;
	}
}

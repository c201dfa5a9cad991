// Stands in for the platform's br.com.meldaria.modelcore.comercial.UnidadeProdutoUtils: the core's units of measure and their conversions (plain stand-in).
package br.com.meldaria.modelcore.comercial;

import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

import java.math.BigDecimal;
import java.util.Collection;

/** Alternative units are read from their table; the conversions leave quantities and values as they are. */
public class UnidadeProdutoUtils {

	/** Decimal places of alternative units' values: the platform's two. */
	public static int getDecimaisVOA() throws Exception {
		return 2;
	}

	/** The product's alternative unit (VolumeAlternativo) of that code, or null when the unit is the product's own. */
	public static DynamicVO getVolumeAlternativo(BigDecimal codProd, String codVol, String controle) throws Exception {
		if (codProd == null || codVol == null) {
			return null;
		}
		Collection found = EntityFacadeFactory.getDWFFacade().findByDynamicFinderAsVO(new FinderWrapper("VolumeAlternativo", "this.CODPROD = ? AND this.CODVOL = ?", new Object[] { codProd, codVol }));
		return found.isEmpty() ? null : (DynamicVO) found.iterator().next();
	}

	public static DynamicVO getVolumeAlternativo(BigDecimal codProd, String codVol, String controle, String tipMov) throws Exception {
		return getVolumeAlternativo(codProd, codVol, controle);
	}

	public static BigDecimal converteQuantidadePorUnidadeVolume(DynamicVO prodVO, BigDecimal quantidade, String controle, String codVolOrigem, String codVolDestino) throws Exception {
		return quantidade;
	}

	public static BigDecimal getQuantidadeVolumeCadastro(BigDecimal quantidade, DynamicVO volAltVO) throws Exception {
		return quantidade;
	}

	public static BigDecimal getQuantidadeVolumeAlternativo(BigDecimal quantidade, DynamicVO volAltVO) throws Exception {
		return quantidade;
	}

	public static BigDecimal getValorVolumeAlternativo(BigDecimal valor, DynamicVO volAltVO) throws Exception {
		return valor;
	}

	public static void converterUNAlternativaParaUNPadrao(DynamicVO itemVO) throws Exception {
	}

	public static void converterUNPadraoParaUNAlternativa(DynamicVO itemVO) throws Exception {
	}
}

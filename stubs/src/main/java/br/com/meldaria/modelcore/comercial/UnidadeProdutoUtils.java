// Stands in for the platform's br.com.meldaria.modelcore.comercial.UnidadeProdutoUtils: the products' alternative units (TGFVOA).
package br.com.meldaria.modelcore.comercial;

import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

import java.math.BigDecimal;
import java.util.Collection;

public final class UnidadeProdutoUtils {
	private UnidadeProdutoUtils() {
	}

	/** The product's alternative unit of the volume: the one of the control before the one for any control (' '), or null. */
	public static DynamicVO getVolumeAlternativo(BigDecimal codProd, String codVol, String controle) throws Exception {
		FinderWrapper finder = new FinderWrapper("VolumeAlternativo", "this.CODPROD = ? AND this.CODVOL = ? AND (this.CONTROLE = ? OR this.CONTROLE = ' ' OR this.CONTROLE IS NULL)",
				new Object[] { codProd, codVol, controle == null ? " " : controle });
		finder.setOrderBy("this.CONTROLE DESC");
		Collection<?> found = EntityFacadeFactory.getDWFFacade().findByDynamicFinderAsVO(finder);
		return found.isEmpty() ? null : (DynamicVO) found.iterator().next();
	}
	public static java.math.BigDecimal converteQuantidadePorUnidadeVolume(br.com.meldaria.jape.vo.DynamicVO p0, java.math.BigDecimal p1, String p2, String p3, String p4) throws Exception {
		return p1;
	}

	public static void converterUNPadraoParaUNAlternativa(br.com.meldaria.jape.vo.DynamicVO p0) throws Exception {
	}

	public static Object converterUNAlternativaParaUNPadrao(br.com.meldaria.jape.vo.DynamicVO p0) throws Exception {
		return null;
	}

	public static int getDecimaisVOA() throws Exception {
		return 0;
	}

	public static br.com.meldaria.jape.vo.DynamicVO getVolumeAlternativo(java.math.BigDecimal p0, String p1, String p2, boolean p3, String p4) throws Exception {
		return null;
	}

	/** The product's alternative unit of the volume, as the three-argument form finds it. */
	public static DynamicVO getVolumeAlternativo(BigDecimal codProd, String codVol, String controle, boolean flag) throws Exception {
		return getVolumeAlternativo(codProd, codVol, controle);
	}

	/** The quantity in the alternative unit: times QUANTIDADE when it divides (D), else divided by it. */
	public static BigDecimal getQuantidadeVolumeAlternativo(BigDecimal qtd, DynamicVO volumeAlternativoVO) throws Exception {
		BigDecimal fator = volumeAlternativoVO.asBigDecimal("QUANTIDADE");
		if (qtd == null || fator == null || fator.signum() == 0) {
			return qtd;
		}
		return "D".equals(volumeAlternativoVO.asString("DIVIDEMULTIPLICA")) ? qtd.multiply(fator) : qtd.divide(fator, java.math.MathContext.DECIMAL64);
	}

	/** The value in the alternative unit: divided by QUANTIDADE when it divides (D), else times it. */
	public static BigDecimal getValorVolumeAlternativo(BigDecimal valor, DynamicVO volumeAlternativoVO) throws Exception {
		BigDecimal fator = volumeAlternativoVO.asBigDecimal("QUANTIDADE");
		if (valor == null || fator == null || fator.signum() == 0) {
			return valor;
		}
		return "D".equals(volumeAlternativoVO.asString("DIVIDEMULTIPLICA")) ? valor.divide(fator, java.math.MathContext.DECIMAL64) : valor.multiply(fator);
	}
}

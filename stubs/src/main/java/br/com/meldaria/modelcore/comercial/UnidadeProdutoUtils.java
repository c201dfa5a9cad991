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

	public static BigDecimal converteQuantidadePorUnidadeVolume(DynamicVO prodVO, BigDecimal quantidade, String controle, String codVolOrigem, String codVolDestino) throws Exception {
		return quantidade;
	}

	public static void converterUNPadraoParaUNAlternativa(DynamicVO itemVO) throws Exception {
	}

	public static void converterUNAlternativaParaUNPadrao(DynamicVO itemVO) throws Exception {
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

	public static DynamicVO getVolumeAlternativo(BigDecimal codProd, String codVol, String controle, String tipMov) throws Exception {
		return getVolumeAlternativo(codProd, codVol, controle);
	}

	public static BigDecimal getQuantidadeVolumeCadastro(BigDecimal quantidade, DynamicVO volAltVO) throws Exception {
		return quantidade;
	}
}

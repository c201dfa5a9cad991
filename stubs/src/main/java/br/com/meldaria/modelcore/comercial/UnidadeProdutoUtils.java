// Stands in for the platform's br.com.meldaria.modelcore.comercial.UnidadeProdutoUtils: the product units' rules (plain stand-in).
package br.com.meldaria.modelcore.comercial;

public class UnidadeProdutoUtils {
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
}

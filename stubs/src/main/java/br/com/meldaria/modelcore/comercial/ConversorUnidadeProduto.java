// Stands in for the platform's br.com.meldaria.modelcore.comercial.ConversorUnidadeProduto: the product unit converter (plain stand-in).
package br.com.meldaria.modelcore.comercial;

public class ConversorUnidadeProduto {
	public void configurarPeloItemVO(br.com.meldaria.jape.vo.DynamicVO p0) throws Exception {
	}

	public java.math.BigDecimal converte(java.math.BigDecimal p0, boolean p1) throws Exception {
		return p0;
	}

	public void converteCamposVo(br.com.meldaria.jape.vo.DynamicVO p0, String[] p1, String[] p2, boolean p3) throws Exception {
	}

	public boolean isVolumeAlternativo() throws Exception {
		return false;
	}
}

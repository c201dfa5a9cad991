// Stands in for the platform's br.com.meldaria.modelcore.comercial.nfe.CTeUtils: the CT-e rules (plain stand-in).
package br.com.meldaria.modelcore.comercial.nfe;

public class CTeUtils {
	public static Boolean ehCTeNaTop(br.com.meldaria.jape.vo.DynamicVO p0) throws Exception {
		return Boolean.FALSE;
	}
}

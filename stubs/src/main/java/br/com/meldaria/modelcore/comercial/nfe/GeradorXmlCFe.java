// Stands in for the platform's br.com.meldaria.modelcore.comercial.nfe.GeradorXmlCFe: the CF-e (SAT) XML generator (plain stand-in).
package br.com.meldaria.modelcore.comercial.nfe;

public class GeradorXmlCFe {
	public org.jdom.Element gerarXmlNota(java.math.BigDecimal p0) throws Exception {
		return null;
	}

	public org.jdom.Element gerarXmlDeCancelamentoCfe(String p0, java.math.BigDecimal p1) throws Exception {
		return null;
	}

	public GeradorXmlCFe(br.com.meldaria.jape.EntityFacade dwfFacade, br.com.meldaria.jape.vo.DynamicVO aparelhoVO) {
	}
}

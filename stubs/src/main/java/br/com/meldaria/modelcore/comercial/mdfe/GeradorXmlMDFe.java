// Stands in for the platform's br.com.meldaria.modelcore.comercial.mdfe.GeradorXmlMDFe: the writer of an MDF-e's XML by the authority's layout (plain stand-in).
package br.com.meldaria.modelcore.comercial.mdfe;

import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.comercial.ChaveMDFe;

import org.jdom.Element;

public class GeradorXmlMDFe {
	private static final GeradorXmlMDFe INSTANCE = new GeradorXmlMDFe();

	public static GeradorXmlMDFe getInstance() {
		return INSTANCE;
	}

	/** The layout is the engine's: the document is an empty MDFe element. */
	public Element gerar(DynamicVO viagemVO, DynamicVO manifestoVO, ChaveMDFe chave) throws Exception {
		return new Element("MDFe");
	}
}

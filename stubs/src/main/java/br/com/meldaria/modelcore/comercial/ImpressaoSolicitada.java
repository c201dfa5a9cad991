// Stands in for the platform's br.com.meldaria.modelcore.comercial.ImpressaoSolicitada: a print the engines ask the client to make.
package br.com.meldaria.modelcore.comercial;

import java.util.Collection;

import org.jdom.Element;

public class ImpressaoSolicitada {

	/** The prints as the client reads them: an impressoes element with one impressao a print. */
	public static Element buildImpressoesElementFromCollection(Collection<?> impressoes) {
		Element element = new Element("impressoes");
		for (Object impressao : impressoes) {
			element.addContent(new Element("impressao").setText(String.valueOf(impressao)));
		}
		return element;
	}
}

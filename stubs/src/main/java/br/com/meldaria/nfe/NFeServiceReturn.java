// Stands in for the platform's br.com.meldaria.nfe.NFeServiceReturn: what the fiscal authority's web service answered.
package br.com.meldaria.nfe;

import org.jdom.Document;
import org.jdom.Element;

public class NFeServiceReturn {
	private final Element element;
	private final Document xmlSigned;

	public NFeServiceReturn(Element element, Document xmlSigned) {
		this.element = element;
		this.xmlSigned = xmlSigned;
	}

	/** The answer's XML, or null when nothing was answered. */
	public Element getElement() {
		return element;
	}

	public Document getXmlSigned() {
		return xmlSigned;
	}
}

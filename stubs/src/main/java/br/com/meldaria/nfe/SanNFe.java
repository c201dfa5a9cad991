// Stands in for the platform's br.com.meldaria.nfe.SanNFe: the client of the fiscal authority's (SEFAZ) web services and of the document signer (plain stand-in: reaches no server, signs nothing).
package br.com.meldaria.nfe;

import java.util.Map;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.Namespace;

public class SanNFe {
	private static final SanNFe INSTANCE = new SanNFe();

	public static SanNFe getInstance() {
		return INSTANCE;
	}

	/** The client for the service versions in force. */
	public static SanNFe validatorVersion() {
		return INSTANCE;
	}

	/** No service is reached and no document is held: the distribution service's answer for an NSU it has no document for. */
	public NFeServiceReturn nfeDistribuicaoDFe(Document request, Map<String, String> params) throws Exception {
		return new NFeServiceReturn(nenhumDocumento("http://www.portalfiscal.inf.br/nfe", params), null);
	}

	public NFeServiceReturn cteDistribuicaoDFe(Document request, Map<String, String> params) throws Exception {
		return new NFeServiceReturn(nenhumDocumento("http://www.portalfiscal.inf.br/cte", params), null);
	}

	/** A retDistDFeInt with cStat 137, "no document found", in the environment asked. */
	private static Element nenhumDocumento(String uri, Map<String, String> params) {
		Namespace ns = Namespace.getNamespace(uri);
		String tpAmb = params == null ? null : params.get("tipoAmbiente");
		Element ret = new Element("retDistDFeInt", ns);
		ret.addContent(new Element("tpAmb", ns).setText(tpAmb == null ? "" : tpAmb));
		ret.addContent(new Element("cStat", ns).setText("137"));
		ret.addContent(new Element("xMotivo", ns).setText("Nenhum documento localizado"));
		return ret;
	}

	/** No certificate signs here: the document comes back as it was given. */
	public NFeServiceReturn assinarXmlMDFe(Document mdfe, Map<String, String> params) throws Exception {
		return new NFeServiceReturn(null, mdfe);
	}
}

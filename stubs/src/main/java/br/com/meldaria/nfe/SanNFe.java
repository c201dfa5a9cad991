// Stands in for the platform's br.com.meldaria.nfe.SanNFe: the client of the fiscal authority's (SEFAZ) web services and of the document signer (plain stand-in: reaches no server, signs nothing).
package br.com.meldaria.nfe;

import java.util.Map;

import org.jdom.Document;

public class SanNFe {
	private static final SanNFe INSTANCE = new SanNFe();

	public static SanNFe getInstance() {
		return INSTANCE;
	}

	/** The client for the service versions in force. */
	public static SanNFe validatorVersion() {
		return INSTANCE;
	}

	/** No service is reached: an answer without XML. */
	public NFeServiceReturn nfeDistribuicaoDFe(Document request, Map<String, String> params) throws Exception {
		return new NFeServiceReturn(null, null);
	}

	public NFeServiceReturn cteDistribuicaoDFe(Document request, Map<String, String> params) throws Exception {
		return new NFeServiceReturn(null, null);
	}

	/** No certificate signs here: the document comes back as it was given. */
	public NFeServiceReturn assinarXmlMDFe(Document mdfe, Map<String, String> params) throws Exception {
		return new NFeServiceReturn(null, mdfe);
	}
}

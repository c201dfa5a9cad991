/*
 * Searches for a fiscal document by access key for company 1, over an NSU range starting at 7. A
 * key present among the imported files is reported found. Otherwise the NSUs of the range are
 * walked, and a miss reports the range searched. Rows in TGFMDECD and TGFMDELOG stand for NSUs
 * already consulted.
 */
package br.com.meldaria.mgecomercial.model.facades;

import static org.junit.Assert.assertEquals;

import br.com.meldaria.ws.HostTestSupport;

import org.jdom.Element;
import org.junit.Test;

/** ConfiguracaoMDeSP from the host's start: the search of a document by its key among the NSUs. */
public class ConfiguracaoMDeSPBeanTest extends HostTestSupport {
	/**
	 * Access key inserted in TGFIXN, so the search finds it.
	 */
	private static final String IMPORTADA = "35200311222333000181550010000000011000000010";

	/**
	 * Range 7 to 8; both NSUs are already recorded locally.
	 */
	private Element consultar(String chave) throws Throwable {
		return consultar(chave, 8);
	}

	/**
	 * The date and type 'N' are fixed, and only the key and the range end vary. Returns the
	 * retorno element, which carries success and msg.
	 */
	private Element consultar(String chave, int nsuFim) throws Throwable {
		return call("ConfiguracaoMDeSP.consultarDocumentoDFe", "<requestBody><params empresa='1' chaveDoc='" + chave
				+ "' dataDoc='05/03/2020' tipoDoc='N' rangeNSUIni='7' rangeNSUFim='" + nsuFim + "'/></requestBody>").getChild("retorno");
	}

	@Test
	public void consultarDocumentoDFeAchaNoPortalOuPercorreOsNsuNaoConsultados() throws Throwable {
		sql("INSERT INTO TSIEMP (CODEMP, CGC) VALUES (1, '11222333000181')", "INSERT INTO TGFIXN (NUARQUIVO, CHAVEACESSO) VALUES (1, '" + IMPORTADA + "')",
				"INSERT INTO TGFMDECD (NSU, CHAVEACESSO) VALUES (7, 'A')", "INSERT INTO TGFMDELOG (NULOG, NSU, CHAVEACESSO) VALUES (1, 8, 'B')");
		assertEquals("S", consultar(IMPORTADA).getAttributeValue("success"));
		Element naoEncontrado = consultar("35200311222333000181550010000000091000000090");
		assertEquals("N", naoEncontrado.getAttributeValue("success"));
		// NSU 7 holds key A and NSU 8 holds key B, neither the one asked for.
		assertEquals("Buscamos os documento de NSU 7 até 8!\nNenhum dos retornados continha a Chave igual a informada.", naoEncontrado.getAttributeValue("msg"));
	}

	/** NSU 9, not yet logged, is asked of the distribution service, which holds no document for it (cStat 137). */
	@Test
	public void consultarDocumentoDFeNsuNaoConsultadoSemDocumento() throws Throwable {
		sql("INSERT INTO TSIEMP (CODEMP, CGC) VALUES (1, '11222333000181')", "INSERT INTO TGFMDECD (NSU, CHAVEACESSO) VALUES (7, 'A')",
				"INSERT INTO TGFMDELOG (NULOG, NSU, CHAVEACESSO) VALUES (1, 8, 'B')");
		// The range now ends at 9, an NSU with no local row.
		Element retorno = consultar("35200311222333000181550010000000091000000090", 9);
		assertEquals("N", retorno.getAttributeValue("success"));
		// The miss message covers the widened range, 7 to 9.
		assertEquals("Buscamos os documento de NSU 7 até 9!\nNenhum dos retornados continha a Chave igual a informada.", retorno.getAttributeValue("msg"));
	}
}

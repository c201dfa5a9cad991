/*
 * Drives the manifest service for trips without sending anything. confirmarMDFE refuses a manifest
 * that has no driver. Once driver 50 is added, it builds an XML per manifest, stores it on the
 * manifest, updates the trip and manifest statuses, and puts a zip of the XML files in the HTTP
 * session under the chaveSessaoArquivo key. cancelarMDFE then records a cancellation event with
 * the justification and detaches the load order and the note links from the trip. Both tests share
 * LOTE, and the second extends it to two trips.
 */
package br.com.meldaria.mgecomercial.model.facades;

import static org.junit.Assert.assertEquals;

import br.com.meldaria.ws.HostTestSupport;
import br.com.meldaria.ws.ServiceContext;
import br.com.meldaria.ws.ServiceDispatcher;

import com.meldaria.util.SessionFile;
import com.meldaria.util.XMLUtils;

import java.io.ByteArrayInputStream;
import java.util.Arrays;
import java.util.zip.ZipInputStream;

import org.junit.Test;

/** ManifestoMDFESP from the host's start: a trip's manifests confirmed, then cancelled, without transmission. */
public class ManifestoMDFESPBeanTest extends HostTestSupport {
	/**
	 * The zip is looked up in the session under 'mdfe', the value of chaveSessaoArquivo.
	 */
	private static final String LOTE = "<requestBody><lotesMDFE chaveSessaoArquivo='mdfe'><viagem nuviagem='10'/></lotesMDFE></requestBody>";

	@Test
	public void confirmarECancelarMDFE() throws Throwable {
		sql("INSERT INTO TGFVIA (NUVIAG, CODEMP, CODVEIPRIN, CONTEMDOCTERC) VALUES (10, 1, 5, 'N')", "INSERT INTO TGFORD (CODEMP, ORDEMCARGA, NUVIAG) VALUES (1, 7, 10)",
				"INSERT INTO TGFCAB (NUNOTA, CODEMP, ORDEMCARGA) VALUES (100, 1, 7)", "INSERT INTO TGFMDFE (NUVIAG, SEQMDFE, NUMMDFE, STATUSMDFE, TIPEMISS) VALUES (10, 1, 33, '0', '1')",
				"INSERT INTO TGFMDFNOT (NUVIAG, SEQMDFE, NUNOTA) VALUES (10, 1, 100)");
		assertEquals("Ao menos um motorista deve ser informado no MDF-e para confirmação ou para gerar o XML novamente.", failure("ManifestoMDFESP.confirmarMDFE", LOTE));

		sql("INSERT INTO TGFMDFMOT (NUVIAG, CODPARC) VALUES (10, 50)");
		// Dispatches directly instead of through call to keep the ServiceContext, whose session
		// holds the zip.
		ServiceContext ctx = ServiceDispatcher.dispatch("ManifestoMDFESP.confirmarMDFE", XMLUtils.stringToElement(LOTE));
		try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(((SessionFile) ctx.getHttpRequest().getSession().getAttribute("mdfe")).getData()))) {
			// The single entry's name carries the manifest number 33.
			assertEquals("MDFe1-33-1.xml", zip.getNextEntry().getName());
		}
		// After confirmation, the trip status is C, the manifest status is 3 and the generated XML
		// is stored on the manifest.
		assertEquals(Arrays.asList("C:3:33:<?xml version=\"1.0\" encoding=\"UTF-8\"?><MDFe />"),
				column("SELECT V.STATUSDOC || ':' || M.STATUSMDFE || ':' || M.NUMMDFE || ':' || CAST(M.XML AS VARCHAR(100)) FROM TGFVIA V JOIN TGFMDFE M ON M.NUVIAG = V.NUVIAG"));

		call("ManifestoMDFESP.cancelarMDFE", "<requestBody><mdfeCancelados justificativa='Erro &lt;de&gt; emissão'><viagemList>10</viagemList></mdfeCancelados></requestBody>");
		assertEquals(Arrays.asList("5"), column("SELECT STATUSMDFE FROM TGFMDFE"));
		// Event code 110111 is recorded, and each angle bracket of the justification is stored as
		// a space.
		assertEquals(Arrays.asList("110111:Erro  de  emissão"), column("SELECT CODEVE || ':' || JUSTEVE FROM TGFMDFEVE"));
		// The load order's NUVIAG is cleared and every manifest note link is deleted.
		assertEquals(Arrays.asList("null:0"), column("SELECT COALESCE(CAST(NUVIAG AS VARCHAR), 'null') || ':' || (SELECT COUNT(*) FROM TGFMDFNOT) FROM TGFORD"));
	}

	@Test
	public void confirmarDuasViagensPoeOXmlDeCadaUmaNoZip() throws Throwable {
		sql("INSERT INTO TGFVIA (NUVIAG, CODEMP, CODVEIPRIN) VALUES (10, 1, 5), (11, 1, 5)", "INSERT INTO TGFMDFMOT (NUVIAG, CODPARC) VALUES (10, 50), (11, 50)",
				"INSERT INTO TGFMDFE (NUVIAG, SEQMDFE, NUMMDFE, STATUSMDFE, TIPEMISS) VALUES (10, 1, 33, '0', '1'), (11, 1, 34, '0', '1')",
				"INSERT INTO TGFMDFNOT (NUVIAG, SEQMDFE, NUNOTA) VALUES (10, 1, 100), (11, 1, 101)");
		// Two viagem elements in one request. The entries are expected in trip order, 33 before
		// 34.
		ServiceContext ctx = ServiceDispatcher.dispatch("ManifestoMDFESP.confirmarMDFE", XMLUtils.stringToElement(LOTE.replace("<viagem nuviagem='10'/>", "<viagem nuviagem='10'/><viagem nuviagem='11'/>")));
		try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(((SessionFile) ctx.getHttpRequest().getSession().getAttribute("mdfe")).getData()))) {
			assertEquals("MDFe1-33-1.xml", zip.getNextEntry().getName());
			assertEquals("MDFe1-34-1.xml", zip.getNextEntry().getName());
		}
	}
}

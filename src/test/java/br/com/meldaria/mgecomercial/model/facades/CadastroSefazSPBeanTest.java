/*
 * Exports stored registration answers into a zip held in the HTTP session, then reads that zip
 * back. The dispatch returns only a session key in its result element. The test fetches the
 * SessionFile under that key and lists its entries. Partner 16 has a null XMLRET, so only partner
 * 15 should yield a file.
 */
package br.com.meldaria.mgecomercial.model.facades;

import static org.junit.Assert.assertEquals;

import br.com.meldaria.ws.HostTestSupport;
import br.com.meldaria.ws.ServiceContext;
import br.com.meldaria.ws.ServiceDispatcher;

import com.meldaria.util.SessionFile;
import com.meldaria.util.XMLUtils;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.Test;

/** CadastroSefazSP from the host's start: the stored answers go into a zip in the session. */
public class CadastroSefazSPBeanTest extends HostTestSupport {

	@Test
	public void exportarXMLZipaSoOsCadastrosComXml() throws Throwable {
		sql("INSERT INTO TGFCSZ (CODPARC, DHCONSULTA, XMLRET) VALUES (15, TIMESTAMP '2020-03-05 14:07:09', '<retConsCad/>')",
				"INSERT INTO TGFCSZ (CODPARC, DHCONSULTA, XMLRET) VALUES (16, TIMESTAMP '2020-03-06 10:00:00', NULL)");
		ServiceContext ctx = ServiceDispatcher.dispatch("CadastroSefazSP.exportarXML", XMLUtils.stringToElement("<requestBody><cadastros>"
				+ "<cadastro CODPARC='15' DHCONSULTA='05/03/2020 14:07:09'/><cadastro CODPARC='16' DHCONSULTA='06/03/2020 10:00:00'/></cadastros></requestBody>"));
		String key = ctx.getBodyElement().getChild("result").getAttributeValue("key");
		// The zip bytes are not in the response; they sit in the session attribute named by the
		// key.
		SessionFile file = (SessionFile) ctx.getHttpRequest().getSession().getAttribute(key);
		List<String> entries = new ArrayList<String>();
		try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(file.getData()))) {
			for (ZipEntry e; (e = zip.getNextEntry()) != null;) {
				entries.add(e.getName());
			}
		}
		// The entry name is parc_, then the partner code, then the query time as yyyyMMddHHmmss.
		// For example, 2020-03-05 14:07:09 becomes 20200305140709.
		assertEquals("[parc_15_20200305140709.xml]", entries.toString());
	}
}

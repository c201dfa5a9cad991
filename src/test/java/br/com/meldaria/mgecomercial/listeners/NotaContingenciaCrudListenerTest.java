/*
 * Checks that NotaContingenciaCrudListener fills each TGFNCT note with the header's number and
 * value and with the partner's name. A TSIPAR setting chooses between the legal name and the short
 * name.
 */
package br.com.meldaria.mgecomercial.listeners;

import static org.junit.Assert.assertEquals;

import br.com.meldaria.ws.HostTestSupport;

import org.jdom.Element;
import org.junit.Test;

public class NotaContingenciaCrudListenerTest extends HostTestSupport {

	private static final String LOAD = "<crud entity='NotaContingencia' listener='NotaContingenciaCrudListener'><record NUNOTA='%s'/></crud>";

	@Test
	public void trazOsDadosDaNotaEONomeOuARazaoDoParceiro() throws Throwable {
		// Note 1 has a TGFCAB header and partner 9, while note 2 exists only in TGFNCT.
		sql("INSERT INTO TGFPAR (CODPARC, NOMEPARC, RAZAOSOCIAL) VALUES (9, 'LOJA', 'LOJA LTDA')", "INSERT INTO TGFCAB (NUNOTA, NUMNOTA, CODPARC, VLRNOTA, TIPMOV) VALUES (1, 123, 9, 10.5, 'V')",
				"INSERT INTO TGFNCT (NUNOTA) VALUES (1)", "INSERT INTO TGFNCT (NUNOTA) VALUES (2)");
		Element rec = call("CRUD.loadRecord", String.format(LOAD, 1)).getChild("records").getChild("record");
		// With no TSIPAR row for the setting, NOMEPARC carries RAZAOSOCIAL, LOJA LTDA.
		assertEquals("123|10.5|LOJA LTDA", rec.getAttributeValue("NUMNOTA") + "|" + rec.getAttributeValue("VLRNOTA") + "|" + rec.getAttributeValue("NOMEPARC"));

		// Setting the integer to 0 switches NOMEPARC to the partner's short name.
		sql("INSERT INTO TSIPAR (CHAVE, CODUSU, TIPO, INTEIRO) VALUES ('fin.apresenta.nome.ou.razao.social', 0, 'I', 0)");
		assertEquals("LOJA", call("CRUD.loadRecord", String.format(LOAD, 1)).getChild("records").getChild("record").getAttributeValue("NOMEPARC"));
		// A note that the header table lacks is loaded as it is.
		assertEquals(null, call("CRUD.loadRecord", String.format(LOAD, 2)).getChild("records").getChild("record").getAttributeValue("NOMEPARC"));
	}
}

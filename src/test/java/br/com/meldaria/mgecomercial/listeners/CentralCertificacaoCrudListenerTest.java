/*
 * Checks that the listener on ItemRegraCertificacao describes each instance code by the kind its
 * rule declares. Rule 1 reads a partner and an operation type, and rule 2 reads a company.
 */
package br.com.meldaria.mgecomercial.listeners;

import static org.junit.Assert.assertEquals;

import br.com.meldaria.ws.HostTestSupport;

import org.jdom.Element;
import org.junit.Test;

public class CentralCertificacaoCrudListenerTest extends HostTestSupport {

	@Test
	public void descreveAsInstanciasConformeARegra() throws Throwable {
		// Rule 2 has no secondary instance, and item 1's final code 6 has no TGFTOP row.
		sql("INSERT INTO TGFREG (CODREGRA, INSTPRINC, INSTSEC) VALUES (1, 'Parceiro', 'TOP')", "INSERT INTO TGFREG (CODREGRA, INSTPRINC, INSTSEC) VALUES (2, 'Empresa Pessoal', NULL)",
				"INSERT INTO TGFITR (CODREGRA, SEQUENCIA, CODINSTPRINC, CODINSTSECINI, CODINSTSECFIN) VALUES (1, 1, 9, 5, 6)", "INSERT INTO TGFITR (CODREGRA, SEQUENCIA, CODINSTPRINC) VALUES (2, 1, 3)",
				"INSERT INTO TGFPAR (CODPARC, NOMEPARC) VALUES (9, 'LOJA')", "INSERT INTO TGFTOP (CODTIPOPER, DHALTER, DESCROPER) VALUES (5, TIMESTAMP '2024-01-01 00:00:00', 'VENDA')",
				"INSERT INTO TSIEMP (CODEMP, RAZAOSOCIAL) VALUES (3, 'MATRIZ SA')");
		Element records = call("CRUD.loadRecords", "<crud entity='ItemRegraCertificacao' listener='CentralCertificacaoCrudListener'/>").getChild("records");
		Element first = (Element) records.getChildren().get(0);
		// Partner 9 is LOJA and operation 5 is VENDA. The missing operation 6 leaves the final
		// description empty.
		assertEquals("LOJA|VENDA|", first.getAttributeValue("DESCINSTPRINC") + "|" + first.getAttributeValue("DESCINSTSECINI") + "|" + first.getAttributeValue("DESCINSTSECFIN"));
		assertEquals("MATRIZ SA", ((Element) records.getChildren().get(1)).getAttributeValue("DESCINSTPRINC"));
	}
}

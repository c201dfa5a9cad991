/*
 * Checks that RestricaoTopCRUDListener fills the DESCRICAO of each TGFREP restriction according to
 * its TIPREST, on both loads and saves.
 */
package br.com.meldaria.mgecomercial.listeners;

import static org.junit.Assert.assertEquals;

import br.com.meldaria.ws.HostTestSupport;

import org.jdom.Element;
import org.junit.Test;

public class RestricaoTopCRUDListenerTest extends HostTestSupport {

	@Test
	public void descreveORegistroRestritoConformeOTipo() throws Throwable {
		sql("INSERT INTO TGFPRO (CODPROD, DESCRPROD) VALUES (7, 'PARAFUSO')", "INSERT INTO TGFVEN (CODVEND, APELIDO) VALUES (4, 'JOAO')",
				"INSERT INTO TGFREP (CODTIPOPER, TIPREST, CODCOLREST, SERIE) VALUES (1, 'P', 7, '1')", "INSERT INTO TGFREP (CODTIPOPER, TIPREST, CODCOLREST, SERIE) VALUES (1, 'S', 0, '2')");
		Element records = call("CRUD.loadRecords", "<crud entity='RestricaoTop' listener='RestricaoTopCRUDListener'><where>1 = 1 ORDER BY this.TIPREST</where></crud>").getChild("records");
		// Ordered by TIPREST, the P row comes first and takes product 7's DESCRPROD. The S row's
		// DESCRICAO is its SERIE, 2.
		assertEquals("PARAFUSO", ((Element) records.getChildren().get(0)).getAttributeValue("DESCRICAO"));
		assertEquals("2", ((Element) records.getChildren().get(1)).getAttributeValue("DESCRICAO"));

		sql("INSERT INTO TGFREP (CODTIPOPER, TIPREST, CODCOLREST, SERIE) VALUES (1, 'V', 4, '1')");
		// The V row is stored before the save. Saving the same values returns DESCRICAO from
		// vendor 4's APELIDO.
		Element saved = call("CRUD.saveRecord", "<crud entity='RestricaoTop' listener='RestricaoTopCRUDListener'><record CODTIPOPER='1' TIPREST='V' CODCOLREST='4' SERIE='1'/></crud>").getChild("records").getChild("record");
		assertEquals("JOAO", saved.getAttributeValue("DESCRICAO"));
	}
}

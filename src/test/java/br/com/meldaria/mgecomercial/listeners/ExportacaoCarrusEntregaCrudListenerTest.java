/*
 * Checks that the listener on CabecalhoNota lists, within a load order, only the notes that have
 * items and whose number/series is not yet among the exported orders.
 */
package br.com.meldaria.mgecomercial.listeners;

import static org.junit.Assert.assertEquals;

import br.com.meldaria.ws.HostTestSupport;

import org.jdom.Element;
import org.junit.Test;

public class ExportacaoCarrusEntregaCrudListenerTest extends HostTestSupport {

	@Test
	public void listaSoAsNotasComItensAindaNaoExportadas() throws Throwable {
		// Note 3 has no item. Note 2, number 11 series 1, already appears as CDPEDIDO '11/1'. Only
		// note 1 should remain.
		sql("INSERT INTO TGFEMP (CODEMP) VALUES (1)", "INSERT INTO TGFORD (CODEMP, ORDEMCARGA) VALUES (1, 5)",
				"INSERT INTO TGFCAB (NUNOTA, CODEMP, ORDEMCARGA, NUMNOTA, SERIENOTA) VALUES (1, 1, 5, 10, '1')", "INSERT INTO TGFCAB (NUNOTA, CODEMP, ORDEMCARGA, NUMNOTA, SERIENOTA) VALUES (2, 1, 5, 11, '1')",
				"INSERT INTO TGFCAB (NUNOTA, CODEMP, ORDEMCARGA, NUMNOTA, SERIENOTA) VALUES (3, 1, 5, 12, '1')", "INSERT INTO TGFITE (NUNOTA, SEQUENCIA) VALUES (1, 1)",
				"INSERT INTO TGFITE (NUNOTA, SEQUENCIA) VALUES (2, 1)", "INSERT INTO TBINTPEDIDO (CDROMANEIO, CDPEDIDO) VALUES (5, '11/1')");
		Element records = call("CRUD.loadRecords", "<crud entity='CabecalhoNota' listener='ExportacaoCarrusEntregaCrudListener'><where>this.ORDEMCARGA = 5 </where></crud>").getChild("records");
		assertEquals(1, records.getChildren().size());
		assertEquals("1", records.getChild("record").getAttributeValue("NUNOTA"));
	}
}

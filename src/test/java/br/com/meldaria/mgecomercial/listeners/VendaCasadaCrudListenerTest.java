/*
 * Checks that VendaCasadaCrudListener multiplies QTDSUGERIDA by the QtdNegOrig property on rows
 * whose MULTQTD is S, and that a load without the property fails.
 */
package br.com.meldaria.mgecomercial.listeners;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import br.com.meldaria.ws.HostTestSupport;

import org.jdom.Element;
import org.junit.Test;

public class VendaCasadaCrudListenerTest extends HostTestSupport {

	@Test
	public void multiplicaASugestaoPelaQuantidadeNegociada() throws Throwable {
		sql("INSERT INTO TGFVCS (TIPORIG, CODORIG, CODPRODSUG, MULTQTD, QTDSUGERIDA) VALUES ('P', 1, 2, 'S', 2)", "INSERT INTO TGFVCS (TIPORIG, CODORIG, CODPRODSUG, MULTQTD, QTDSUGERIDA) VALUES ('P', 1, 3, 'N', 2)");
		Element records = call("CRUD.loadRecords", "<crud entity='VendaCasada' listener='VendaCasadaCrudListener'><property name='br.com.meldaria.com.mov.vendacasada.QtdNegOrig' value='3'/></crud>").getChild("records");
		// Product 2 has MULTQTD S, so 2 × 3 = 6. Product 3 has N and keeps 2.
		assertEquals("6", ((Element) records.getChildren().get(0)).getAttributeValue("QTDSUGERIDA"));
		assertEquals("2", ((Element) records.getChildren().get(1)).getAttributeValue("QTDSUGERIDA"));
		// Without the property, the load fails with a message that names QtdNegOrig.
		assertTrue(failure("CRUD.loadRecords", "<crud entity='VendaCasada' listener='VendaCasadaCrudListener'/>").contains("QtdNegOrig"));
	}
}

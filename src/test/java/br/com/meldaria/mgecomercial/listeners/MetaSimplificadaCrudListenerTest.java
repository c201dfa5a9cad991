/*
 * Checks that MetaSimplificadaCrudListener builds one ViewMetaSimplificada record per vendor, with
 * month columns taken from TGMMET and filtered by the goal type and year given as request
 * properties.
 */
package br.com.meldaria.mgecomercial.listeners;

import static org.junit.Assert.assertEquals;

import br.com.meldaria.ws.HostTestSupport;

import org.jdom.Element;
import org.junit.Test;

public class MetaSimplificadaCrudListenerTest extends HostTestSupport {

	@Test
	public void montaAsMetasDoAnoPorMesParaCadaVendedor() throws Throwable {
		sql("INSERT INTO TGFVEN (CODVEND, APELIDO) VALUES (5, 'ANA')", "INSERT INTO TGFVEN (CODVEND, APELIDO) VALUES (6, 'BIA')", "INSERT INTO TGFVEN (CODVEND, APELIDO) VALUES (7, 'CAIO')",
				"INSERT INTO TGMCFG (CODMETA, SIMPLIFICADA) VALUES (1, 'V')", "INSERT INTO TGMCFG (CODMETA, SIMPLIFICADA) VALUES (2, 'G')",
				"INSERT INTO TGMMET (CODMETA, DTREF, CODVEND, PREVREC, QTDPREV, PERCENTUAL) VALUES (1, TIMESTAMP '2024-03-01 00:00:00', 5, 100, 0, 10)",
				"INSERT INTO TGMMET (CODMETA, DTREF, CODVEND, PREVREC, QTDPREV, PERCENTUAL) VALUES (1, TIMESTAMP '2023-03-01 00:00:00', 6, 50, 0, 5)",
				"INSERT INTO TGMMET (CODMETA, DTREF, CODVEND, PREVREC, QTDPREV, PERCENTUAL) VALUES (2, TIMESTAMP '2024-03-01 00:00:00', 6, 70, 0, 5)");
		// Param 5 plus the literal 6 keep ANA and BIA and leave out CAIO, so two records come
		// back.
		Element records = call("CRUD.loadRecords", "<crud entity='ViewMetaSimplificada' listener='MetaSimplificadaCrudListener'>"
				+ "<property name='br.com.meldaria.mgecom.meta.simplificada.tipo' value='V'/><property name='br.com.meldaria.mgecom.meta.simplificada.ano' value='2024'/>"
				+ "<where>this.CODVEND IN (?, 6)</where><param>5</param></crud>").getChild("records");
		assertEquals(2, records.getChildren().size());
		Element ana = (Element) records.getChildren().get(0);
		Element bia = (Element) records.getChildren().get(1);
		// ANA's March 2024 row in goal 1 (type V) gives MAR_VLR 100 from PREVREC and MAR_PERC 10
		// from PERCENTUAL. February has no row and QTDPREV is 0, so both read 0.
		assertEquals("5|ANA|100|10|0|0", ana.getAttributeValue("CODIGO") + "|" + ana.getAttributeValue("DESCRICAO") + "|" + ana.getAttributeValue("MAR_VLR") + "|" + ana.getAttributeValue("MAR_PERC") + "|"
				+ ana.getAttributeValue("FEV_VLR") + "|" + ana.getAttributeValue("MAR_QTD"));
		// BIA still gets a record, but MAR_VLR is 0: her goal-1 row is from 2023, and her 2024 row
		// belongs to goal 2, which is type G.
		assertEquals("6|0", bia.getAttributeValue("CODIGO") + "|" + bia.getAttributeValue("MAR_VLR"));
	}
}

/*
 * Checks that VariacoesPrecoProdutoCRUDListener compares each TGFEXC price with the same product's
 * price in the previous validity of the same table code. It returns that earlier price as VLRANT
 * and the percentage change as VARIACAO.
 */
package br.com.meldaria.mgecomercial.listeners;

import static org.junit.Assert.assertEquals;

import br.com.meldaria.ws.HostTestSupport;

import org.jdom.Element;
import org.junit.Test;

public class VariacoesPrecoProdutoCRUDListenerTest extends HostTestSupport {

	@Test
	public void comparaComOPrecoDaVigenciaAnterior() throws Throwable {
		// Tables 1 and 2 share code 1, and table 1 starts a month earlier.
		sql("INSERT INTO TGFTAB (NUTAB, CODTAB, DTVIGOR) VALUES (1, 1, TIMESTAMP '2024-01-01 00:00:00')", "INSERT INTO TGFTAB (NUTAB, CODTAB, DTVIGOR) VALUES (2, 1, TIMESTAMP '2024-02-01 00:00:00')",
				"INSERT INTO TGFEXC (NUTAB, CODPROD, CODLOCAL, CONTROLE, VLRVENDA) VALUES (1, 7, 0, ' ', 10)", "INSERT INTO TGFEXC (NUTAB, CODPROD, CODLOCAL, CONTROLE, VLRVENDA) VALUES (2, 7, 0, ' ', 11)",
				"INSERT INTO TGFEXC (NUTAB, CODPROD, CODLOCAL, CONTROLE, VLRVENDA) VALUES (2, 8, 0, ' ', 5)");
		Element records = call("CRUD.loadRecords", "<crud entity='Excecao' listener='VariacoesPrecoProdutoCRUDListener'><where>this.NUTAB = 2 ORDER BY this.CODPROD</where></crud>").getChild("records");
		Element com = (Element) records.getChildren().get(0);
		Element sem = (Element) records.getChildren().get(1);
		// Product 7 went from 10 to 11: (11 − 10) / 10 × 100 = 10.00.
		assertEquals("10.00|10.000", com.getAttributeValue("VARIACAO") + "|" + com.getAttributeValue("VLRANT"));
		// Product 8 has no price in table 1, so both fields are 0.
		assertEquals("0|0", sem.getAttributeValue("VARIACAO") + "|" + sem.getAttributeValue("VLRANT"));
	}
}

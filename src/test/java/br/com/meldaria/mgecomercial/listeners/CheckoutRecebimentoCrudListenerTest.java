/*
 * Checks that the listener merges a note's card installments that share one NSU into a single
 * record and orders the result by NUFIN.
 */
package br.com.meldaria.mgecomercial.listeners;

import static org.junit.Assert.assertEquals;

import br.com.meldaria.ws.HostTestSupport;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.jdom.Element;
import org.junit.Test;

public class CheckoutRecebimentoCrudListenerTest extends HostTestSupport {

	@Test
	public void juntaOsCartoesDoMesmoNsuEOrdenaPorNufin() throws Throwable {
		// NUFIN 3 and 4 are both tied to NSU A1, while 2 and 5 have no TEF row.
		sql("INSERT INTO TGFFIN (NUFIN, NUNOTA, TPAGNFCE, VLRDESDOB) VALUES (3, 1, '03', 50)", "INSERT INTO TGFFIN (NUFIN, NUNOTA, TPAGNFCE, VLRDESDOB) VALUES (4, 1, '03', 30)",
				"INSERT INTO TGFFIN (NUFIN, NUNOTA, TPAGNFCE, VLRDESDOB) VALUES (2, 1, '01', 20)", "INSERT INTO TGFFIN (NUFIN, NUNOTA, TPAGNFCE, VLRDESDOB) VALUES (5, 1, '04', 10)",
				"INSERT INTO TGFTEF (NUFIN, NUMNSU) VALUES (3, 'A1')", "INSERT INTO TGFTEF (NUFIN, NUMNSU) VALUES (4, 'A1')");
		Element records = call("CRUD.loadRecords", "<crud entity='Financeiro' listener='CheckoutRecebimentoCrudListener'><where>this.NUNOTA = ?</where><param>1</param></crud>").getChild("records");
		List<String> rows = new ArrayList<String>();
		for (Object r : records.getChildren()) {
			rows.add(((Element) r).getAttributeValue("NUFIN") + ":" + ((Element) r).getAttributeValue("VLRDESDOB"));
		}
		// The merged record keeps the lower NUFIN, 3, and sums 50 + 30 = 80.
		assertEquals(Arrays.asList("2:20", "3:80", "5:10"), rows);
	}
}

/*
 * Checks that ParceirosPotencialCrudListener limits Parceiro loads to the vendor in the
 * codvend.gerencia.vendedor property and, with a TSIPAR flag on, to that vendor's subordinates as
 * well.
 */
package br.com.meldaria.mgecomercial.listeners;

import static org.junit.Assert.assertEquals;

import br.com.meldaria.ws.HostTestSupport;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.jdom.Element;
import org.junit.Test;

public class ParceirosPotencialCrudListenerTest extends HostTestSupport {

	private List<String> parceiros() throws Throwable {
		Element records = call("CRUD.loadRecords", "<crud entity='Parceiro' listener='ParceirosPotencialCrudListener'><property name='codvend.gerencia.vendedor' value='5'/>"
				+ "<where>this.CODPARC > ? AND /*FILTROVENDEDOR*/</where><param>0</param></crud>").getChild("records");
		List<String> result = new ArrayList<String>();
		for (Object r : records.getChildren()) {
			result.add(((Element) r).getAttributeValue("CODPARC"));
		}
		return result;
	}

	@Test
	public void filtraPeloVendedorDaTelaESeusSubordinados() throws Throwable {
		// Vendor 7 reports to 6, and 6 reports to 5. Partner 3 belongs to vendor 8, who is outside
		// that chain, so it is missing from both results.
		sql("INSERT INTO TGFVEN (CODVEND, CODGER) VALUES (5, 0)", "INSERT INTO TGFVEN (CODVEND, CODGER) VALUES (6, 5)", "INSERT INTO TGFVEN (CODVEND, CODGER) VALUES (7, 6)",
				"INSERT INTO TGFPAR (CODPARC, CODVEND) VALUES (1, 5)", "INSERT INTO TGFPAR (CODPARC, CODVEND) VALUES (2, 7)", "INSERT INTO TGFPAR (CODPARC, CODVEND) VALUES (3, 8)");
		assertEquals(Arrays.asList("1"), parceiros());
		// With the flag on, partner 2 of vendor 7 joins the list, two levels below vendor 5.
		sql("INSERT INTO TSIPAR (CHAVE, CODUSU, TIPO, LOGICO) VALUES ('br.com.adicionar.filtro.vendedor.gerencia.produto', 0, 'L', 'S')");
		assertEquals(Arrays.asList("1", "2"), parceiros());
	}
}

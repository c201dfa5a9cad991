/*
 * Checks that, with the seller filter parameter on, the listener on ItemNota lists for user 3 only
 * the items of notes by that user's seller.
 */
package br.com.meldaria.mgecomercial.listeners;

import static org.junit.Assert.assertEquals;

import br.com.meldaria.ws.HostTestSupport;
import br.com.meldaria.ws.ServiceDispatcher;

import org.jdom.Element;
import org.junit.Test;

public class GerenciaReservaCrudListenerTest extends HostTestSupport {

	@Test
	public void restringeAosItensDasNotasDoVendedorDoUsuario() throws Throwable {
		sql("INSERT INTO TSIPAR (CHAVE, CODUSU, TIPO, LOGICO) VALUES ('br.com.adicionar.filtro.vendedor.gerencia.produto', 0, 'L', 'S')", "INSERT INTO TGFCAB (NUNOTA, CODVEND) VALUES (1, 5)",
				"INSERT INTO TGFITE (NUNOTA, SEQUENCIA, CODPROD) VALUES (1, 1, 7)", "INSERT INTO TGFITE (NUNOTA, SEQUENCIA, CODPROD) VALUES (1, 2, 8)");
		sql("INSERT INTO TSIUSU (CODUSU, CODVEND) VALUES (3, 6)", "INSERT INTO TGFCAB (NUNOTA, CODVEND) VALUES (2, 6)", "INSERT INTO TGFITE (NUNOTA, SEQUENCIA, CODPROD) VALUES (2, 1, 8)");
		String request = "<crud entity='ItemNota' listener='GerenciaReservaCrudListener'><where>this.CODPROD = ?</where><param>8</param></crud>";
		// For the default user, both items of product 8, in notes 1 and 2, are listed.
		assertEquals(2, call("CRUD.loadRecords", request).getChild("records").getChildren().size());
		// User 3 is linked to seller 6, so only note 2's item remains. The property is cleared in
		// finally so later calls run as the default user.
		System.setProperty(ServiceDispatcher.USER_PROPERTY, "3");
		try {
			Element records = call("CRUD.loadRecords", request).getChild("records");
			assertEquals(1, records.getChildren().size());
			assertEquals("2", records.getChild("record").getAttributeValue("NUNOTA"));
		} finally {
			System.clearProperty(ServiceDispatcher.USER_PROPERTY);
		}
	}
}

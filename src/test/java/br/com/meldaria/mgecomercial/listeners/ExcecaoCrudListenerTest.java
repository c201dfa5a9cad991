/*
 * Checks that the listener lists the existing price exceptions, refuses a second row for a product
 * already in the table, and stores a row for a new product.
 */
package br.com.meldaria.mgecomercial.listeners;

import static org.junit.Assert.assertEquals;

import br.com.meldaria.ws.HostTestSupport;

import java.util.Arrays;

import org.junit.Test;

public class ExcecaoCrudListenerTest extends HostTestSupport {

	private static final String SAVE = "<crud entity='Excecao' listener='ExcecaoCrudListener'><record NUTAB='1' CODPROD='%s' VLRVENDA='9'/></crud>";

	@Test
	public void listaERecusaOcorrenciaRepetidaDoProduto() throws Throwable {
		sql("INSERT INTO TGFEXC (NUTAB, CODPROD, CODLOCAL, CONTROLE, VLRVENDA) VALUES (1, 7, 0, ' ', 10)");
		assertEquals(1, call("CRUD.loadRecords", "<crud entity='Excecao' listener='ExcecaoCrudListener'/>").getChild("records").getChildren().size());
		// Product 7 already has a row in table 1, so this save fails and the seeded price of 10
		// stays.
		assertEquals("Já existe uma ocorrência para este produto!", failure("CRUD.saveRecord", "<crud entity='Excecao' listener='ExcecaoCrudListener'><record NUTAB='1' CODPROD='7' VLRVENDA='9'/></crud>"));
		call("CRUD.saveRecord", String.format(SAVE, 8));
		assertEquals(Arrays.asList("7:10", "8:9"), column("SELECT CODPROD || ':' || VLRVENDA FROM TGFEXC ORDER BY CODPROD"));
	}
}

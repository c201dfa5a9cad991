/*
 * Checks that the listener adds SAZONALIDADE to each loaded product: 'Sim' when the product has a
 * seasonality row and 'Não' when it has none.
 */
package br.com.meldaria.mgecomercial.listeners;

import static org.junit.Assert.assertEquals;

import br.com.meldaria.ws.HostTestSupport;

import java.util.Arrays;

import org.jdom.Element;
import org.junit.Test;

public class CadastroSazonalidadeCrudListenerTest extends HostTestSupport {

	@Test
	public void marcaOsProdutosComSazonalidade() throws Throwable {
		// Only product 2 gets a TGFSAZ row. The assertion relies on the records coming back in
		// code order.
		sql("INSERT INTO TGFPRO (CODPROD, DESCRPROD) VALUES (1, 'A')", "INSERT INTO TGFPRO (CODPROD, DESCRPROD) VALUES (2, 'B')", "INSERT INTO TGFSAZ (CODPROD, CODTIPSAZ, DTINICIO) VALUES (2, 1, DATE '2024-01-01')");
		Element records = call("CRUD.loadRecords", "<crud entity='Produto' listener='CadastroSazonalidadeCrudListener'><where>this.CODPROD IN (1, 2)</where></crud>").getChild("records");
		assertEquals(Arrays.asList("Não", "Sim"), Arrays.asList(((Element) records.getChildren().get(0)).getAttributeValue("SAZONALIDADE"), ((Element) records.getChildren().get(1)).getAttributeValue("SAZONALIDADE")));
	}
}

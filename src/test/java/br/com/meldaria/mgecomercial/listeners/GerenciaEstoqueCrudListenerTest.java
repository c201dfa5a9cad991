/*
 * Checks that the listener on Estoque applies the request's where clause with its bound parameter.
 */
package br.com.meldaria.mgecomercial.listeners;

import static org.junit.Assert.assertEquals;

import br.com.meldaria.ws.HostTestSupport;

import org.junit.Test;

public class GerenciaEstoqueCrudListenerTest extends HostTestSupport {

	@Test
	public void listaOEstoqueDoFiltro() throws Throwable {
		sql("INSERT INTO TGFEST (CODEMP, CODPROD, CODLOCAL, CONTROLE, CODPARC, TIPO) VALUES (1, 7, 0, ' ', 0, 'P')", "INSERT INTO TGFEST (CODEMP, CODPROD, CODLOCAL, CONTROLE, CODPARC, TIPO) VALUES (1, 8, 0, ' ', 0, 'P')");
		// Of the two stock rows, only product 7 matches the bound parameter.
		assertEquals(1, call("CRUD.loadRecords", "<crud entity='Estoque' listener='GerenciaEstoqueCrudListener'><where>this.CODPROD = ?</where><param>7</param></crud>").getChild("records").getChildren().size());
	}
}

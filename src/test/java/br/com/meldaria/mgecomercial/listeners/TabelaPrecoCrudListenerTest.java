/*
 * Checks that TabelaPrecoCrudListener creates the TGFNTA header for a table code only on the first
 * save, that each save still adds a TGFTAB row, and that a save without CODTAB is refused.
 */
package br.com.meldaria.mgecomercial.listeners;

import static org.junit.Assert.assertEquals;

import br.com.meldaria.ws.HostTestSupport;

import java.util.Arrays;

import org.junit.Test;

public class TabelaPrecoCrudListenerTest extends HostTestSupport {

	/**
	 * Opening of each property element; the field name and its value follow it.
	 */
	private static final String P = "<property name='br.com.meldaria.mgecom.cadastros.tabeladepreco.";

	@Test
	public void criaOCabecalhoDaTabelaQueAindaNaoExiste() throws Throwable {
		call("CRUD.saveRecord", "<crud entity='TabelaPreco' listener='TabelaPrecoCrudListener'>" + P + "NOMETAB' value='VAREJO'/>" + P + "DECVENDA' value='x'/>"
				+ "<record CODTAB='5' DTVIGOR='01/02/2024'/></crud>");
		call("CRUD.saveRecord", "<crud entity='TabelaPreco' listener='TabelaPrecoCrudListener'>" + P + "NOMETAB' value='OUTRO'/><record CODTAB='5' DTVIGOR='01/03/2024'/></crud>");
		// The second save named the table OUTRO, yet the header keeps VAREJO. The empty last part
		// shows that the 'x' given for DECVENDA did not reach TGFNTA.
		assertEquals(Arrays.asList("5:VAREJO:"), column("SELECT CODTAB || ':' || NOMETAB || ':' || DECVENDA FROM TGFNTA"));
		assertEquals(Arrays.asList("2"), column("SELECT COUNT(*) FROM TGFTAB WHERE CODTAB = 5"));
		assertEquals("Código da tabela não informado!", failure("CRUD.saveRecord", "<crud entity='TabelaPreco' listener='TabelaPrecoCrudListener'><record DTVIGOR='01/02/2024'/></crud>"));
	}
}

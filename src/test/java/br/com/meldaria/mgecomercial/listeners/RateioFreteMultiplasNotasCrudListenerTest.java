/*
 * Checks that RateioFreteMultiplasNotasCrudListener, once a TSIPAR flag is on, shows in VLRFRETE
 * only the freight above the included amount.
 */
package br.com.meldaria.mgecomercial.listeners;

import static org.junit.Assert.assertEquals;

import br.com.meldaria.ws.HostTestSupport;

import org.junit.Test;

public class RateioFreteMultiplasNotasCrudListenerTest extends HostTestSupport {

	private static final String LOAD = "<crud entity='CabecalhoNota' listener='RateioFreteMultiplasNotasCrudListener'><record NUNOTA='1'/></crud>";

	@Test
	public void mostraSoOFreteAlemDoIncluso() throws Throwable {
		sql("INSERT INTO TGFCAB (NUNOTA, TIPFRETE, VLRFRETE, VLRFRETETOTAL) VALUES (1, 'S', 100, 150)");
		assertEquals("100", call("CRUD.loadRecord", LOAD).getChild("records").getChild("record").getAttributeValue("VLRFRETE"));
		sql("INSERT INTO TSIPAR (CHAVE, CODUSU, TIPO, LOGICO) VALUES ('mgecom.permite.rateio.frete.extra.nota.frete.incluso', 0, 'L', 'S')");
		// With the flag on, the value is VLRFRETETOTAL minus VLRFRETE: 150 − 100 = 50. Without the
		// flag, the stored 100 comes back.
		assertEquals("50", call("CRUD.loadRecord", LOAD).getChild("records").getChild("record").getAttributeValue("VLRFRETE"));
	}
}

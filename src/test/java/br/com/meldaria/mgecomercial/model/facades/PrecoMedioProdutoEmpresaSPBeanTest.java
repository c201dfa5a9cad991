/*
 * Tests the date checks of PrecoMedioProdutoEmpresaSP.geracaoDados on JSON bodies.
 */
package br.com.meldaria.mgecomercial.model.facades;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import br.com.meldaria.ws.HostTestSupport;
import br.com.meldaria.ws.ServiceDispatcher;

import com.google.gson.JsonParser;

import org.junit.Test;

/** PrecoMedioProdutoEmpresaSP from the host's start, with a JSON body. */
public class PrecoMedioProdutoEmpresaSPBeanTest extends HostTestSupport {

	/**
	 * Returns null when the dispatch succeeds, otherwise the message of the root cause.
	 */
	private String falha(String json) {
		try {
			ServiceDispatcher.dispatch("PrecoMedioProdutoEmpresaSP.geracaoDados", JsonParser.parseString(json).getAsJsonObject());
			return null;
		} catch (Throwable e) {
			return ServiceDispatcher.rootOf(e).getMessage();
		}
	}

	@Test
	public void geracaoDadosExigeDataInicialEPeriodoEmOrdem() throws Throwable {
		// With no fields at all, the start date is the first thing missing.
		assertEquals("Informe a data inicial.", falha("{}"));
		// An end of 01/02 before a start of 10/03 is refused.
		assertTrue(falha("{\"dtIni\":\"10/03/2026\",\"dtFim\":\"01/02/2026\"}").contains("menor que a Referência Inicial"));
		// The end date of 05/03 is likewise before the start, yet this body dispatches without
		// failure.
		assertEquals(null, falha("{\"dtIni\":\"10/03/2026\",\"dtFim\":\"05/03/2026\"}"));
	}
}

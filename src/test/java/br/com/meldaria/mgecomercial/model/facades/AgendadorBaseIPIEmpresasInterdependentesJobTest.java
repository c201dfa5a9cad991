/*
 * Runs the IPI base job once on an empty database.
 */
package br.com.meldaria.mgecomercial.model.facades;

import static org.junit.Assert.assertEquals;

import br.com.meldaria.ws.HostTestSupport;

import org.junit.Test;

/** AgendadorBaseIPIEmpresasInterdependentesJob.onSchedule from the host's start. */
public class AgendadorBaseIPIEmpresasInterdependentesJobTest extends HostTestSupport {

	@Test
	public void geraOsDadosDoMesAnterior() throws Throwable {
		// A reply element with no content is the expected result of that run.
		assertEquals(0, call("AgendadorBaseIPIEmpresasInterdependentesJob.onSchedule", null).getContentSize());
	}
}

/*
 * Runs the timed NFe lot job once over three queued notes, then checks which queue rows got a try
 * stamp and a raised send count.
 */
package br.com.meldaria.mgecomercial.model.facades;

import static org.junit.Assert.assertEquals;

import br.com.meldaria.ws.HostTestSupport;

import java.util.Arrays;

import org.junit.Test;

/** GeradorLoteNFeAssincrono.onTime from the host's start: the queue of notes waiting for their lot. */
public class GeradorLoteNFeAssincronoTest extends HostTestSupport {

	@Test
	public void geraOLoteDasNotasDaFilaETiraAsJaEnviadas() throws Throwable {
		sql("INSERT INTO TGFCAB (NUNOTA, STATUSNFE) VALUES (1, NULL), (2, 'A'), (3, 'V')", "INSERT INTO TGFNPG (NUNOTA, QTDENVIO) VALUES (1, 0), (2, 0), (3, 2)");
		call("GeradorLoteNFeAssincrono.onTime", null);
		// Notes 1 and 3 are stamped, and their counts go from 0 to 1 and from 2 to 3. Note 2,
		// whose NFe status is 'A', gets no stamp.
		assertEquals(Arrays.asList("1:1", "3:3"), column("SELECT NUNOTA || ':' || QTDENVIO FROM TGFNPG WHERE DHULTTENTA IS NOT NULL ORDER BY NUNOTA"));
	}
}

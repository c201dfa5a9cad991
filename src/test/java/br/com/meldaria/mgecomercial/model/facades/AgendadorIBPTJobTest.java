/*
 * Seeds one overdue IBT schedule whose JSON config names company 1 and a list holding company 2,
 * runs the job once, and checks that it ends without an error and leaves TGFHIB empty.
 */
package br.com.meldaria.mgecomercial.model.facades;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import br.com.meldaria.ws.HostTestSupport;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;

import org.junit.Test;

/** AgendadorIBPTJob.onSchedule from the host's start: a failed send is only printed. */
public class AgendadorIBPTJobTest extends HostTestSupport {

	@Test
	public void processaOsAgendamentosVencidosSemGravarQuandoOEnvioFalha() throws Throwable {
		// The JSON config is Base64-encoded before it is stored in CONFIG.
		String config = Base64.getEncoder().encodeToString("{\"empresa\":1,\"listaEmpresas\":[2]}".getBytes(StandardCharsets.UTF_8));
		// Company 2 has no token row of its own; only its head company 3 (CODEMPMATRIZ) holds one
		// in TGFEMP, and product 10 with an NCM is tied to company 2 through TGFPEM.
		sql("INSERT INTO TSIAGT (NUAGENDAMENTO, TIPOAGE, SEQUENCIA, CONFIG, DHPROXEXEC) VALUES (5, 'IBT', 1, '" + config + "', SYSDATE - 1)",
				"INSERT INTO TSIEMP (CODEMP, CGC, CODEMPMATRIZ) VALUES (1, '11222333000181', NULL), (2, '11222333000262', 3), (3, '11222333000343', NULL)",
				"INSERT INTO TGFEMP (CODEMP, TOKENIBPT) VALUES (3, 'TOKEN-MATRIZ')", "INSERT INTO TGFPRO (CODPROD, NCM) VALUES (10, '22030000')",
				"INSERT INTO TGFPEM (CODPROD, CODEMP) VALUES (10, 2)");
		assertNull(failure("AgendadorIBPTJob.onSchedule", null));
		// An empty TGFHIB shows that nothing is written when the send fails.
		assertEquals(Arrays.asList("0"), column("SELECT COUNT(*) FROM TGFHIB"));
	}
}

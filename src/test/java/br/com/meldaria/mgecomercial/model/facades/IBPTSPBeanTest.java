/*
 * Checks the IBPT service's run-now call on a schedule row whose Base64 JSON config names the
 * companies, along with the companies, head-office token and product that config reaches. The
 * request's NUAGENDAMENTO and SEQUENCIA, together with type IBT, pick the schedule.
 */
package br.com.meldaria.mgecomercial.model.facades;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import br.com.meldaria.ws.HostTestSupport;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;

import org.junit.Test;

/** IBPTSP from the host's start: the schedule's companies and products reach the hub's request. */
public class IBPTSPBeanTest extends HostTestSupport {
	/**
	 * Picks schedule 5, sequence 1. The value 5 appears only as NUAGENDAMENTO, so replacing '>5<'
	 * changes the schedule number alone.
	 */
	private static final String REQUEST = "<requestBody><objIBPT><SEQUENCIA>1</SEQUENCIA><NUAGENDAMENTO>5</NUAGENDAMENTO></objIBPT></requestBody>";

	private void agendamento(String config) throws Exception {
		// The config is stored as the Base64 of the JSON text's UTF-8 bytes.
		String encoded = Base64.getEncoder().encodeToString(config.getBytes(StandardCharsets.UTF_8));
		// Company 2's head office is 3, the only company with a token, and product 10 is tied to
		// company 2.
		sql("INSERT INTO TSIAGT (NUAGENDAMENTO, TIPOAGE, SEQUENCIA, CONFIG) VALUES (5, 'IBT', 1, '" + encoded + "')",
				"INSERT INTO TSIEMP (CODEMP, CGC, CODEMPMATRIZ) VALUES (1, '11222333000181', NULL)", "INSERT INTO TSIEMP (CODEMP, CGC, CODEMPMATRIZ) VALUES (2, '11222333000262', 3)",
				"INSERT INTO TSIEMP (CODEMP, CGC, CODEMPMATRIZ) VALUES (3, '11222333000343', NULL)", "INSERT INTO TGFEMP (CODEMP, TOKENIBPT) VALUES (3, 'TOKEN-MATRIZ')",
				"INSERT INTO TGFPRO (CODPROD, NCM) VALUES (10, '22030000')", "INSERT INTO TGFPEM (CODPROD, CODEMP) VALUES (10, 2)");
	}

	@Test
	public void executarAgoraEnviaAsEmpresasComTokenESemHubFalha() throws Throwable {
		agendamento("{\"empresa\":1,\"listaEmpresas\":[2]}");
		// Company 1 has no token and is skipped; company 2 takes its head office's token and its product goes to the hub.
		assertEquals("Envio falhou. [0]", failure("IBPTSP.executarAgora", REQUEST));
		// No TGFHIB row is written when the send fails.
		assertEquals(Arrays.asList("0"), column("SELECT COUNT(*) FROM TGFHIB"));
	}

	@Test
	public void executarAgoraSemEmpresaComTokenNadaEnvia() throws Throwable {
		agendamento("{\"empresa\":1}");
		// With only company 1, which has no token, the call reports no failure.
		assertNull(failure("IBPTSP.executarAgora", REQUEST));
		// Schedule 6 does not exist, and the message lists its number, type and sequence.
		assertEquals("AgendamentoTarefa não encontrado: [6, IBT, 1]", failure("IBPTSP.executarAgora", REQUEST.replace(">5<", ">6<")));
	}
}

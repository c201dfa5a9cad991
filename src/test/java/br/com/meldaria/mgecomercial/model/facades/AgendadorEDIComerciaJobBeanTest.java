/*
 * Seeds EDI schedules whose CONFIG is either Base64 JSON or null, runs the EDI job and compares
 * the collected failure text.
 */
package br.com.meldaria.mgecomercial.model.facades;

import static org.junit.Assert.assertEquals;

import br.com.meldaria.ws.HostTestSupport;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.junit.Test;

/** AgendadorEDIComerciaJobBean.onSchedule from the host's start. */
public class AgendadorEDIComerciaJobBeanTest extends HostTestSupport {

	@Test
	public void executaOsAgendamentosVencidosEReuneAsFalhas() throws Throwable {
		// Layout code 7 in the JSON matches the TSIREM row seeded next.
		String config = Base64.getEncoder().encodeToString("{\"codLayout\":7,\"baseDtInicial\":1,\"emailErros\":\"a@b.c\"}".getBytes(StandardCharsets.UTF_8));
		sql("INSERT INTO TSIREM (CODIGO, MODULO, TITULO) VALUES (7, 'C', 'Vendas')",
				"INSERT INTO TSIAGT (NUAGENDAMENTO, TIPOAGE, SEQUENCIA, ATIVO, CONFIG, DHPROXEXEC, DHULTEXEC) VALUES (1, 'EDI', 1, 'S', '" + config + "', SYSDATE - 1, SYSDATE + 30)",
				"INSERT INTO TSIAGT (NUAGENDAMENTO, TIPOAGE, SEQUENCIA, ATIVO, CONFIG, DHPROXEXEC, DHULTEXEC) VALUES (2, 'EDI', 1, 'S', NULL, SYSDATE - 1, NULL)",
				"INSERT INTO TSIAGT (NUAGENDAMENTO, TIPOAGE, SEQUENCIA, ATIVO, CONFIG, DHPROXEXEC, DHULTEXEC) VALUES (5, 'EDI', 1, 'S', NULL, SYSDATE - 1, SYSDATE - 2)",
				"INSERT INTO TSIAGT (NUAGENDAMENTO, TIPOAGE, SEQUENCIA, ATIVO, CONFIG, DHPROXEXEC) VALUES (3, 'EDI', 1, 'S', NULL, SYSDATE + 1)",
				"INSERT INTO TSIAGT (NUAGENDAMENTO, TIPOAGE, SEQUENCIA, ATIVO, CONFIG, DHPROXEXEC) VALUES (4, 'EDI', 1, 'N', NULL, SYSDATE - 1)");
		// Each failure is prefixed with its schedule number and followed by a dashed separator
		// line. Only schedule 2 is reported: 3 is not due, 4 is inactive, and 1 and 5, which have
		// DHULTEXEC set, add no failure.
		assertEquals("Agendamento 2: Erro interno: Não foi definida a configuração para o Agendamento 2\n----------\n", failure("AgendadorEDIComerciaJobBean.onSchedule", null));
	}

	@Test(timeout = 30000)
	public void configuracaoEmBase64EDecodificadaUmaVez() throws Throwable {
		String config = Base64.getEncoder().encodeToString("{\"codLayout\":7,\"baseDtInicial\":2,\"baseDtFinal\":3,\"emailDestinatarios\":\"x@y.z\",\"emailErros\":\"e@r.r\"}".getBytes(StandardCharsets.UTF_8));
		sql("INSERT INTO TSIAGT (NUAGENDAMENTO, TIPOAGE, SEQUENCIA, ATIVO, CONFIG, DHPROXEXEC) VALUES (1, 'EDI', 1, 'S', '" + config + "', SYSDATE - 1)");
		// A null failure text means the run completed, so the JSON is read after one Base64
		// decode. The timeout fails the test rather than letting it hang.
		assertEquals(null, failure("AgendadorEDIComerciaJobBean.onSchedule", null));
	}
}

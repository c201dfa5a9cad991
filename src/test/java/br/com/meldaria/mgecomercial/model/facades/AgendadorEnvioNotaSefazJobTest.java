/*
 * Seeds one due ENF schedule with a tolerance of 5 and two mail addresses, an old history row and
 * three notes. It then runs the SEFAZ sending job and checks the history, the mail queue and the
 * schedule.
 */
package br.com.meldaria.mgecomercial.model.facades;

import static org.junit.Assert.assertEquals;

import br.com.meldaria.ws.HostTestSupport;

import java.util.Arrays;

import org.junit.Test;

/** AgendadorEnvioNotaSefazJob.onSchedule from the host's start. */
public class AgendadorEnvioNotaSefazJobTest extends HostTestSupport {

	@Test
	public void separaAsNotasPorSituacaoRegistraOsServicosEAvisaPorEmail() throws Throwable {
		sql("INSERT INTO TGFEMP (CODEMP, CODSMTP) VALUES (1, 3)", "INSERT INTO TSIEMP (CODEMP, RAZAOSOCIAL) VALUES (1, 'Empresa Um')",
				"INSERT INTO TGFPAR (CODPARC, RAZAOSOCIAL) VALUES (9, 'Cliente Nove')",
				"INSERT INTO TGFTOP (CODTIPOPER, DHALTER, CODMODDOC) VALUES (1100, DATE '2020-01-01', 55)",
				"INSERT INTO TSIAGT (NUAGENDAMENTO, TIPOAGE, SEQUENCIA, ATIVO, CODEMP, DHPROXEXEC, CONFIG) VALUES (1, 'ENF', 1, 'S', 1, SYSDATE - 1, '<config><parametros><tolerancia>5</tolerancia><listaEmail>a@b.c; d@e.f</listaEmail><enviarEmail>S</enviarEmail><tipoEnvioEmail>S</tipoEnvioEmail></parametros></config>')",
				"INSERT INTO TGFHEN (NUAGENDAMENTO, TIPOAGE, SEQUENCIA, DHEXEC, TIPOSERVEXEC, MSG) VALUES (1, 'ENF', 1, SYSDATE - 40, 1, 'antigo')",
				"INSERT INTO TGFCAB (NUNOTA, CODEMP, CODPARC, CODTIPOPER, DHTIPOPER, DTNEG, STATUSNFE, VLRNOTA) VALUES (10, 1, 9, 1100, DATE '2020-01-01', SYSDATE - 1, 'E', 100), (11, 1, 9, 1100, DATE '2020-01-01', SYSDATE - 2, 'S', 200), (12, 1, 9, 1100, DATE '2020-01-01', SYSDATE - 9, 'E', 300)");
		call("AgendadorEnvioNotaSefazJob.onSchedule", null);
		// Exactly one success row per service type remains, and the old row of type 1 is not among
		// them.
		assertEquals(Arrays.asList("1:Serviço executado com sucesso.", "2:Serviço executado com sucesso."), column("SELECT TIPOSERVEXEC || ':' || MSG FROM TGFHEN ORDER BY TIPOSERVEXEC"));
		// Each address in the semicolon-separated list gets its own message: first the success
		// notice, then the late-return notice.
		assertEquals(Arrays.asList("a@b.c:Notificação: Agendador executado com sucesso", "d@e.f:Notificação: Agendador executado com sucesso",
				"a@b.c:Notificação: Notas Pendente Retorno fora do prazo de tolerância SEFAZ.", "d@e.f:Notificação: Notas Pendente Retorno fora do prazo de tolerância SEFAZ."),
				column("SELECT EMAIL || ':' || ASSUNTO FROM TMDFMG ORDER BY CODFILA"));
		// The third queued message, the first late-return notice, lists note 12, which is nine
		// days old against a tolerance of five, together with its partner's name.
		assertEquals(Arrays.asList("1"), column("SELECT COUNT(*) FROM TMDFMG WHERE CODFILA = 3 AND MENSAGEM LIKE '%>12<%Cliente Nove%'"));
		// The schedule is stamped as executed.
		assertEquals(Arrays.asList("1"), column("SELECT COUNT(*) FROM TSIAGT WHERE DHEXECUCAO IS NOT NULL"));
	}
}

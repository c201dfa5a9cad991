/*
 * Checks which PRC schedules the load-programming job treats as due.
 */
package br.com.meldaria.mgecomercial.model.facades;

import static org.junit.Assert.assertEquals;

import br.com.meldaria.ws.HostTestSupport;

import java.util.Arrays;

import org.junit.Test;

/** AgrupadorProgramacaoCargaJob.onSchedule from the host's start: each due schedule is stamped as run. */
public class AgrupadorProgramacaoCargaJobTest extends HostTestSupport {

	@Test
	public void agrupaOsAgendamentosVencidosERegistraAExecucao() throws Throwable {
		// Schedule 1 is active and overdue, and 3, with null ATIVO and null DHPROXEXEC, still
		// counts as due; 2 is due tomorrow, 4 is inactive and 5 is another type, so none of these
		// three is stamped.
		sql("INSERT INTO TSIAGT (NUAGENDAMENTO, TIPOAGE, SEQUENCIA, ATIVO, DHPROXEXEC) VALUES (1, 'PRC', 1, 'S', SYSDATE - 1), (2, 'PRC', 1, 'S', SYSDATE + 1), (3, 'PRC', 1, NULL, NULL), (4, 'PRC', 1, 'N', NULL), (5, 'EDI', 1, 'S', NULL)");
		call("AgrupadorProgramacaoCargaJob.onSchedule", null);
		assertEquals(Arrays.asList("1", "3"), column("SELECT NUAGENDAMENTO FROM TSIAGT WHERE DHEXECUCAO IS NOT NULL ORDER BY NUAGENDAMENTO"));
	}
}

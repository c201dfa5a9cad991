/*
 * Runs the monthly revenue action and checks the notes it links to each open apuration, as well as
 * the closing of a past month. The second test feeds in more than two hundred notes to check that
 * the per-item revenue correction reaches all of them.
 */
package br.com.meldaria.mgecomercial.model.facades;

import static org.junit.Assert.assertEquals;

import br.com.meldaria.ws.HostTestSupport;

import java.util.Arrays;

import org.junit.Test;

/** ApuracaoReceitaScheduledAction.onTime from the host's start. */
public class ApuracaoReceitaScheduledActionTest extends HostTestSupport {

	@Test
	public void processaAApuracaoDoMesEFinalizaADeMesAnterior() throws Throwable {
		// Company 1's apuration is for the current month and company 2's is for the previous one,
		// each with one released sale note of that month.
		sql("INSERT INTO TGFPRO (CODPROD, TIPOSN) VALUES (10, 1)",
				"INSERT INTO TGFARM (NUAPURACAO, CODEMP, DTREF, STATUS, TIPOINSERCAO, ATIVO, VLRTOTRECMENINT, VLRTOTRECMENEXT) VALUES (1, 1, DATE_TRUNC('MONTH', CURRENT_DATE), 'A', 'A', 'S', 0, 0), (2, 2, DATEADD('MONTH', -1, DATE_TRUNC('MONTH', CURRENT_DATE)), 'A', 'A', 'S', 0, 0)",
				"INSERT INTO TGFCAB (NUNOTA, CODEMP, STATUSNOTA, TIPMOV, DTNEG, VLRNOTA) VALUES (1, 1, 'L', 'V', TRUNC(SYSDATE), 300), (2, 2, 'L', 'V', DATEADD('MONTH', -1, TRUNC(SYSDATE)), 50)",
				"INSERT INTO TGFITE (NUNOTA, SEQUENCIA, CODPROD, QTDNEG, VLRTOT, VLRDESC, CODCFO) VALUES (1, 1, 10, 1, 300, 0, 5102), (2, 1, 10, 1, 50, 0, 5102)");
		call("ApuracaoReceitaScheduledAction.onTime", null);
		// Each note is linked to the apuration of its own company and month, with its full value
		// as internal revenue.
		assertEquals(Arrays.asList("1:1:300.00", "2:2:50.00"), column("SELECT NUAPURACAO || ':' || NUNOTA || ':' || VLRTOTRECINT FROM TGFNARM ORDER BY NUNOTA"));
		// Company 2's past apuration 2 is finalized with 50, and a new open apuration 3 starts at
		// 0.
		assertEquals(Arrays.asList("2:F:50.00", "3:A:0"), column("SELECT NUAPURACAO || ':' || STATUS || ':' || VLRTOTRECMENINT FROM TGFARM WHERE CODEMP = 2 ORDER BY NUAPURACAO"));
	}

	@Test
	public void corrigeOArredondamentoDeMaisDeDuzentasNotas() throws Throwable {
		// 202 notes: note 1 totals 100, like its item, while every other header totals 101 and its
		// item stays at 100.
		sql("INSERT INTO TGFPRO (CODPROD, TIPOSN) VALUES (10, 1)",
				"INSERT INTO TGFARM (NUAPURACAO, CODEMP, DTREF, STATUS, TIPOINSERCAO, ATIVO, VLRTOTRECMENINT, VLRTOTRECMENEXT) VALUES (1, 1, DATE_TRUNC('MONTH', CURRENT_DATE), 'A', 'A', 'S', 0, 0)",
				"INSERT INTO TGFCAB (NUNOTA, CODEMP, STATUSNOTA, TIPMOV, DTNEG, VLRNOTA) SELECT X, 1, 'L', 'V', TRUNC(SYSDATE), CASE WHEN X = 1 THEN 100 ELSE 101 END FROM SYSTEM_RANGE(1, 202)",
				"INSERT INTO TGFITE (NUNOTA, SEQUENCIA, CODPROD, QTDNEG, VLRTOT, VLRDESC, CODCFO) SELECT X, 1, 10, 1, 100, 0, 5102 FROM SYSTEM_RANGE(1, 202)");
		call("ApuracaoReceitaScheduledAction.onTime", null);
		// All 201 notes whose header differs from the item end with item revenue 101; note 1 is
		// not among them.
		assertEquals(Arrays.asList("201"), column("SELECT COUNT(*) FROM TGFIARM WHERE VLRTOTRECINT = 101"));
	}
}

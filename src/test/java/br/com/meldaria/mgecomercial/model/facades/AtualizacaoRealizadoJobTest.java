/*
 * Runs the goal-realized update job with a schedule holding two filters and checks that only the
 * one marked current applies. Goal 9 counts released notes of operation 100. The run writes the
 * month's realized value and quantity per seller into TGMMET and stamps the schedule as executed.
 */
package br.com.meldaria.mgecomercial.model.facades;

import static org.junit.Assert.assertEquals;

import br.com.meldaria.ws.HostTestSupport;

import java.util.Arrays;

import org.junit.Test;

/** AtualizacaoRealizadoJob.onSchedule from the host's start. */
public class AtualizacaoRealizadoJobTest extends HostTestSupport {

	@Test
	public void atualizaORealizadoDoMesComOFiltroCorrenteDoAgendamento() throws Throwable {
		// Note 1 belongs to seller 7, with 2 units for 100; note 3 belongs to seller 8, with 1
		// unit for 30.
		sql("INSERT INTO TGMCFG (CODMETA, DESCRMETA, ATIVO, TIPMETA, PERIODO, VENDEDOR, TIPVLR, TIPQTD, TIPODATA) VALUES (9, 'VENDAS', 'S', 'C', 4, 1, 'V', 'Q', 'N')",
				"INSERT INTO TGMTME (CODMETA, CODTIPOPER, COMPROMISSO, RECDESP) VALUES (9, 100, 'N', 1)",
				"INSERT INTO TGFTOP (CODTIPOPER, DHALTER, ATUALFIN) VALUES (100, DATE '2020-01-01', 1)", "INSERT INTO TGFPAR (CODPARC) VALUES (5)",
				"INSERT INTO TGFCAB (NUNOTA, STATUSNOTA, CODTIPOPER, DHTIPOPER, CODPARC, DTNEG, CODVEND) VALUES (1, 'L', 100, DATE '2020-01-01', 5, TRUNC(SYSDATE), 7), (3, 'L', 100, DATE '2020-01-01', 5, TRUNC(SYSDATE), 8)",
				"INSERT INTO TGFITE (NUNOTA, SEQUENCIA, QTDNEG, VLRTOT, VLRDESC, VLRREPRED, VLRSUBST, VLRIPI) VALUES (1, 1, 2, 100, 0, 0, 0, 0), (3, 1, 1, 30, 0, 0, 0, 0)",
				"INSERT INTO TSIAGT (NUAGENDAMENTO, TIPOAGE, SEQUENCIA, TIPOEXEC, DHPROXEXEC, CONFIG) VALUES (1, 'MET', 1, 'A', SYSDATE - 1, '<config metaConfig=\"9\" dataInicial=\"2\" qtdSomaDiasInicial=\"0\" dataFinal=\"1\" qtdSomaDiasFinal=\"0\">"
						+ "<filter current=\"false\"><expression>MetaAtual.CODVEND = 8</expression></filter><filter current=\"true\"><expression>MetaAtual.CODVEND = 7</expression></filter></config>')");
		call("AtualizacaoRealizadoJob.onSchedule", null);
		// Only seller 7 appears, as the current filter requires; seller 8's note 3 is left out.
		assertEquals(Arrays.asList("7:100.00:2.0000"), column("SELECT CODVEND || ':' || REALREC || ':' || QTDREAL FROM TGMMET WHERE DTREF = DATE_TRUNC('MONTH', CURRENT_DATE)"));
		// The schedule's DHEXECUCAO is set after the run.
		assertEquals(Arrays.asList("1"), column("SELECT COUNT(*) FROM TSIAGT WHERE DHEXECUCAO IS NOT NULL"));
	}
}

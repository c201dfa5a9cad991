/*
 * Tests for the three pronta-entrega jobs, each run once through onSchedule over the queue TGFPEL.
 * The sender validates, calculates and sends notes. The canceller cancels approved notes and
 * deletes unnumbered ones. The utilities job finishes approved entries and purges what is left.
 * The notas fixture gives queue entries in several states so that each job's choice per entry can
 * be read from one FILA snapshot.
 */
package br.com.meldaria.mgecomercial.model.facades;

import static org.junit.Assert.assertEquals;

import br.com.meldaria.ws.HostTestSupport;

import java.util.Arrays;

import org.junit.Test;

/** EnviadorProntaEntregaJob, CanceladorProntaEntregaJob and UtilitariosProntaEntregaJob from the host's start, over the queue TGFPEL. */
public class ProntaEntregaJobsTest extends HostTestSupport {

	/**
	 * Queue entries 1–7 cover: a partner with no ICMS class, an already approved note, a note in
	 * status 'P', two cancellation requests, an entry in status 1 and an entry with no note.
	 */
	private void notas() throws Exception {
		// Partner 5 has no ICMS classification and partner 6 has one, plus an NF-e e-mail. Note 4
		// has a protocol, and note 5 has neither a number nor a protocol. Queue entries 4 and 5
		// request cancellation, with justifications. Log row 1 is 40 days old and log row 2 is
		// from today.
		sql("INSERT INTO TSIPAR (CHAVE, CODUSU, TIPO, LOGICO) VALUES ('com.usa.pronta.entrega.nfe.skw', 0, 'L', 'S')", "INSERT INTO TGFEMP (CODEMP, PRZREGCANNOTA) VALUES (1, 24)",
				"INSERT INTO TGFPAR (CODPARC, CLASSIFICMS, EMAILNFE) VALUES (5, NULL, NULL), (6, 'C', 'nfe@cliente.com.br')",
				"INSERT INTO TGFTOP (CODTIPOPER, DHALTER, CODMODDOC) VALUES (1100, DATE '2020-01-01', 55)",
				"INSERT INTO TGFCAB (NUNOTA, CODEMP, CODPARC, CODTIPOPER, DHTIPOPER, STATUSNOTA, STATUSNFE, NUMNOTA, DHPROTOC) VALUES (1, 1, 5, 1100, DATE '2020-01-01', 'L', NULL, 11, NULL), "
						+ "(2, 1, 6, 1100, DATE '2020-01-01', 'L', 'A', 12, NULL), (3, 1, 6, 1100, DATE '2020-01-01', 'P', NULL, 13, NULL), (4, 1, 6, 1100, DATE '2020-01-01', 'L', 'A', 14, SYSDATE), "
						+ "(5, 1, 6, 1100, DATE '2020-01-01', 'L', 'V', NULL, NULL), (6, 1, 6, 1100, DATE '2020-01-01', 'L', 'A', 16, NULL)",
				"INSERT INTO TGFPEL (NUNOTA, STATUS, STATUSNFE, TPEMIS, MOTCANCEL) VALUES (1, -1, NULL, '1', NULL), (2, -1, NULL, '1', NULL), (3, -1, NULL, '1', NULL), "
						+ "(4, -1, 'C', '1', 'o cliente desistiu da compra'), (5, -1, 'C', '1', 'nota emitida por engano'), (6, 1, NULL, '1', NULL), (7, 0, NULL, '1', NULL)",
				"INSERT INTO TGFPELLOG (CODLOG, DATA) VALUES (1, SYSDATE - 40), (2, SYSDATE)");
	}

	/**
	 * Lists every queue entry as note:status:NF-e status, in queue order.
	 */
	private static final String FILA = "SELECT NUNOTA || ':' || STATUS || ':' || COALESCE(STATUSNFE, '') FROM TGFPEL ORDER BY CODPEL";

	/**
	 * Runs the sender once over the whole queue.
	 */
	@Test
	public void enviadorValidaCalculaEEnviaAsNotasDaFila() throws Throwable {
		notas();
		call("EnviadorProntaEntregaJob.onSchedule", null);
		// Every entry except the two cancellation requests ends in status 4. Entries 1, 3 and 7
		// end 'X': no ICMS class, note not 'L', and no note at all. Entries 2 and 6 end 'A'.
		assertEquals(Arrays.asList("1:4:X", "2:4:A", "3:4:X", "4:-1:C", "5:-1:C", "6:4:A", "7:4:X"), column(FILA));
		// The refusal for note 1 is stored on its queue entry.
		assertEquals(Arrays.asList("Parceiro da nota não possui Classificação de ICMS definida no cadastro, verifique."), column("SELECT MOTERRO FROM TGFPEL WHERE NUNOTA = 1"));
	}

	/**
	 * Note 8's entry sits in status 0 while its note is already approved.
	 */
	@Test
	public void enviadorCalculaDeNovoOsImpostosDaNotaQueFicouIniciada() throws Throwable {
		notas();
		sql("INSERT INTO TGFCAB (NUNOTA, CODEMP, CODPARC, CODTIPOPER, DHTIPOPER, STATUSNOTA, STATUSNFE, NUMNOTA) VALUES (8, 1, 6, 1100, DATE '2020-01-01', 'L', 'A', 18)",
				"INSERT INTO TGFPEL (NUNOTA, STATUS, STATUSNFE, TPEMIS) VALUES (8, 0, NULL, '1')");
		// A single run moves entry 8 from 0 to 1.
		call("EnviadorProntaEntregaJob.onSchedule", null);
		// Its taxes are calculated; it is sent on the next run.
		assertEquals(Arrays.asList("8:1:"), column("SELECT NUNOTA || ':' || STATUS || ':' || COALESCE(STATUSNFE, '') FROM TGFPEL WHERE NUNOTA = 8"));
	}

	/**
	 * Runs the canceller once over the whole queue.
	 */
	@Test
	public void canceladorCancelaAsAprovadasEExcluiAsNaoNumeradas() throws Throwable {
		notas();
		call("CanceladorProntaEntregaJob.onSchedule", null);
		// Only the cancellation requests change. Entry 4, approved with a protocol, ends 4:Y;
		// entry 5, with no number, ends 4:C.
		assertEquals(Arrays.asList("1:-1:", "2:-1:", "3:-1:", "4:4:Y", "5:4:C", "6:1:", "7:0:"), column(FILA));
		// Note 5 is deleted, and no other note is.
		assertEquals(Arrays.asList("1", "2", "3", "4", "6"), column("SELECT NUNOTA FROM TGFCAB ORDER BY NUNOTA"));
	}

	/**
	 * A cancellation request without a justification.
	 */
	@Test
	public void canceladorRecusaOPedidoSemJustificativa() throws Throwable {
		notas();
		// Entry 8 has a null MOTCANCEL.
		sql("INSERT INTO TGFCAB (NUNOTA, CODEMP, CODPARC, CODTIPOPER, DHTIPOPER, STATUSNOTA, STATUSNFE, NUMNOTA, DHPROTOC) VALUES (8, 1, 6, 1100, DATE '2020-01-01', 'L', 'A', 18, SYSDATE)",
				"INSERT INTO TGFPEL (NUNOTA, STATUS, STATUSNFE, TPEMIS, MOTCANCEL) VALUES (8, -1, 'C', '1', NULL)");
		call("CanceladorProntaEntregaJob.onSchedule", null);
		// The entry still ends 4:Y, with the justification-length error kept in MOTERRO.
		assertEquals(Arrays.asList("8:4:Y:Erro ao cancelar. A justificativa do cancelamento deve ter pelo menos 15 e no mximo 255 caracteres."),
				column("SELECT NUNOTA || ':' || STATUS || ':' || STATUSNFE || ':' || MOTERRO FROM TGFPEL WHERE NUNOTA = 8"));
	}

	/**
	 * Runs the utilities job once over the queue and the log.
	 */
	@Test
	public void utilitariosFinalizamAsAprovadasEApagamOQueSobrou() throws Throwable {
		notas();
		call("UtilitariosProntaEntregaJob.onSchedule", null);
		// Entries 2 and 6, whose notes are approved, end 4:A. Entry 7, which has no note, is
		// removed.
		assertEquals(Arrays.asList("1:-1:", "2:4:A", "3:-1:", "4:-1:C", "5:-1:C", "6:4:A"), column(FILA));
		// Only the log row from today remains; the 40-day-old one is deleted.
		assertEquals(Arrays.asList("2"), column("SELECT CODLOG FROM TGFPELLOG"));
	}
}

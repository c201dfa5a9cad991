/*
 * Runs the pending-order validation job on one schedule whose filter marked current keeps only
 * company 1, and checks the summary e-mail it queues; PAUSACONFAUTO is set to 1 before the run.
 */
package br.com.meldaria.mgecomercial.model.facades;

import static org.junit.Assert.assertEquals;

import br.com.meldaria.ws.HostTestSupport;

import java.util.Arrays;

import org.junit.Test;

/** AgendadorValidacaoPedidoVendaPendenteJob.onSchedule from the host's start: the summary of the orders it tried to confirm. */
public class AgendadorValidacaoPedidoVendaPendenteJobTest extends HostTestSupport {

	@Test
	public void confirmaOsPedidosDoFiltroEEnviaOResumo() throws Throwable {
		// Orders 1 and 3 belong to company 1, while order 2 falls outside the filter; the summary
		// shows none of them confirmed, released or in error.
		sql("INSERT INTO TSIPAR (CHAVE, CODUSU, TIPO, INTEIRO) VALUES ('PAUSACONFAUTO', 0, 'I', 1)",
				"INSERT INTO TSIAGT (NUAGENDAMENTO, TIPOAGE, SEQUENCIA, DHPROXEXEC, CONFIG) VALUES (1, 'PED', 1, SYSDATE - 1, '<config email=\"v@w.x;y@z.w\" ordenacao=\"S\"><filtersource><filter current=\"true\"><expression>this.CODEMP = 1</expression></filter></filtersource></config>')",
				"INSERT INTO TGFCAB (NUNOTA, CODEMP, TIPMOV, PENDENTE, STATUSNOTA, DTNEG) VALUES (1, 1, 'P', 'S', 'A', SYSDATE), (2, 2, 'P', 'S', 'A', SYSDATE), (3, 1, 'P', 'S', 'L', SYSDATE)");
		call("AgendadorValidacaoPedidoVendaPendenteJob.onSchedule", null);
		String resumo = "PEDIDOS CONFIRMADOS:\n NENHUM PEDIDO CONFIRMADO\n\nPEDIDOS COM SOLICITAÇÃO DE LIBERAÇÃO:\n NENHUMA LIBERAÇÃO SOLICITADA\n\nPEDIDOS COM ERRO:\n SEM MENSAGEM DE ERRO";
		// The email attribute lists two addresses separated by ';', and each one gets its own
		// queued row with the same summary.
		assertEquals(Arrays.asList("v@w.x|" + resumo, "y@z.w|" + resumo), column("SELECT EMAIL || '|' || MENSAGEM FROM TMDFMG ORDER BY CODFILA"));
	}
}

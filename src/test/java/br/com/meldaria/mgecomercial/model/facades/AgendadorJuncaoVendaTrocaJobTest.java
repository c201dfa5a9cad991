/*
 * Runs the sales-and-swap join job twice over two partners and checks the item lines it leaves,
 * the discounts on the added lines and the warning queued in TMDFMG. The final item list is
 * matched exactly, so the second run must add nothing.
 */
package br.com.meldaria.mgecomercial.model.facades;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import br.com.meldaria.ws.HostTestSupport;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/** AgendadorJuncaoVendaTrocaJob.onSchedule from the host's start. */
public class AgendadorJuncaoVendaTrocaJobTest extends HostTestSupport {

	@Test
	public void juntaATrocaQueCabeNoDescontoEAvisaAQueUltrapassa() throws Throwable {
		// With a 10% cap, partner 5's order 1 (1000) admits up to 100 of swap, so swap order 2 (20
		// + 30 = 50) fits; partner 6's order 3 (100) admits only 10, so swap order 4 (80) does
		// not.
		sql("INSERT INTO TSIPAR (CHAVE, CODUSU, TIPO, LOGICO) VALUES ('com.juncao.pedido.venda.troca', 0, 'L', 'S')",
				"INSERT INTO TSIAGT (NUAGENDAMENTO, TIPOAGE, SEQUENCIA, DHPROXEXEC, CONFIG) VALUES (1, 'JUN', 1, SYSDATE - 1, '<config><parametros><juncaoPedVendaTroca topPedVenda=\"900\" topTroca=\"901\" numDiasBuscarPedidos=\"2\" numPercDescTroca=\"10\" email=\"x@y.z\"/></parametros></config>')",
				"INSERT INTO TGFCAB (NUNOTA, CODEMP, CODPARC, CODTIPOPER, DTNEG, PENDENTE, VLRNOTA) VALUES (1, 1, 5, 900, SYSDATE, 'S', 1000), (2, 1, 5, 901, SYSDATE, 'S', 50), (3, 1, 6, 900, SYSDATE, 'S', 100), (4, 1, 6, 901, SYSDATE, 'S', 80)",
				"INSERT INTO TGFITE (NUNOTA, SEQUENCIA, CODPROD, QTDNEG, VLRUNIT, VLRTOT, PENDENTE, USOPROD) VALUES (1, 1, 10, 1, 1000, 1000, 'S', 'R'), (2, 1, 20, 2, 10, 20, 'S', 'R'), (2, 2, 21, 1, 30, 30, 'S', 'R'), (4, 1, 20, 8, 10, 80, 'S', 'R')");
		call("AgendadorJuncaoVendaTrocaJob.onSchedule", null);
		// A second pass over the same data must leave the items exactly as the first did.
		call("AgendadorJuncaoVendaTrocaJob.onSchedule", null);
		// Swap order 2's items are copied into order 1 as sequences 2 and 3 with USOPROD 'D' and
		// an empty PENDENTE, and the originals turn PENDENTE 'N'; order 4 is left as it was.
		assertEquals(Arrays.asList("1:1:10:R:S", "1:2:20:D:", "1:3:21:D:", "2:1:20:R:N", "2:2:21:R:N", "4:1:20:R:S"),
				column("SELECT NUNOTA || ':' || SEQUENCIA || ':' || CODPROD || ':' || USOPROD || ':' || PENDENTE FROM TGFITE ORDER BY NUNOTA, SEQUENCIA"));
		// Each added line carries its own total as its discount: 20 and 30.
		assertEquals(Arrays.asList("20", "30"), column("SELECT CAST(VLRDESC AS INT) FROM TGFITE WHERE USOPROD = 'D' ORDER BY SEQUENCIA"));
		List<String> avisos = column("SELECT EMAIL || ':' || MENSAGEM FROM TMDFMG");
		// Only the first message is checked, and only its start, which names order 4.
		assertTrue(avisos.toString(), avisos.get(0).startsWith("x@y.z:O pedido de troca [4] não foi descontado"));
	}
}

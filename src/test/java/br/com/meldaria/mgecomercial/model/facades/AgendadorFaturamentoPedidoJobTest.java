/*
 * Seeds the PAUSACONFAUTO parameter and one due FPA schedule whose XML config gives the target
 * operation type, series, mail and block size. It also seeds orders and items, then runs the
 * invoicing job. Results are read from the mail queue TMDFMG, the error table TGFPEFC and the link
 * table TGFVAR.
 */
package br.com.meldaria.mgecomercial.model.facades;

import static org.junit.Assert.assertEquals;

import br.com.meldaria.ws.HostTestSupport;

import java.util.Arrays;

import org.junit.Test;

/** AgendadorFaturamentoPedidoJob.onSchedule from the host's start: the orders of the filter go to invoicing and the result by e-mail. */
public class AgendadorFaturamentoPedidoJobTest extends HostTestSupport {

	@Test
	public void faturaOsPedidosDoFiltroEAvisaOsQueNaoForamFaturados() throws Throwable {
		// The filter is CODEMP = 1 and the block size is 5; type 1100 is named as the target but
		// has no TGFTOP row here. Order 3 is in company 2, order 4 is not pending, and order 5 has
		// only an item with USOPROD S.
		sql("INSERT INTO TSIPAR (CHAVE, CODUSU, TIPO, INTEIRO) VALUES ('PAUSACONFAUTO', 0, 'I', 1)",
				"INSERT INTO TSIAGT (NUAGENDAMENTO, TIPOAGE, SEQUENCIA, TIPOEXEC, DHPROXEXEC, DESCRICAO, GERALOTEPARA, CONFIG) VALUES (1, 'FPA', 1, 'A', SYSDATE - 1, 'Pedidos', 'P', "
						+ "'<config codTop=\"1100\" serie=\"1\" email=\"f@g.h\" tamanhoBlocoAgend=\"5\"><filtersource><filter current=\"true\"><expression>this.CODEMP = 1</expression></filter></filtersource></config>')",
				"INSERT INTO TGFTOP (CODTIPOPER, DHALTER, CODTIPOPERDESTINO) VALUES (1000, DATE '2020-01-01', 1100)",
				"INSERT INTO TGFCAB (NUNOTA, CODEMP, CODTIPOPER, DHTIPOPER, TIPMOV, STATUSNOTA, PENDENTE, DTNEG) VALUES (1, 1, 1000, DATE '2020-01-01', 'P', 'L', 'S', SYSDATE - 2), "
						+ "(2, 1, 1000, DATE '2020-01-01', 'P', 'L', 'S', SYSDATE - 1), (3, 2, 1000, DATE '2020-01-01', 'P', 'L', 'S', SYSDATE), (4, 1, 1000, DATE '2020-01-01', 'P', 'L', 'N', SYSDATE), "
						+ "(5, 1, 1000, DATE '2020-01-01', 'P', 'L', 'S', SYSDATE)",
				"INSERT INTO TGFITE (NUNOTA, SEQUENCIA, CODPROD, USOPROD) VALUES (1, 1, 10, 'R'), (2, 1, 10, 'R'), (3, 1, 10, 'R'), (5, 1, 20, 'S')",
				"INSERT INTO TGFPEFC (NUNOTA, MSGERRO) VALUES (4, 'antigo')");
		call("AgendadorFaturamentoPedidoJob.onSchedule", null);
		// The old error row for order 4 is gone, and the failures of orders 1 and 2 are not kept
		// there.
		assertEquals(Arrays.asList("0"), column("SELECT COUNT(*) FROM TGFPEFC"));
		// Only orders 1 and 2 are counted; neither is invoiced, so the plural wording lists both.
		assertEquals(Arrays.asList("f@g.h|2 pedido(s) encontrados para o faturamento.\n0 nota(s) gerada(s).\n0 NF-e(s) pendente(s) de autorização.\n"
				+ " Os números únicos de pedidos, não foram faturados: 1, 2, verifique no portal."), column("SELECT EMAIL || '|' || MENSAGEM FROM TMDFMG"));
	}

	@Test
	public void faturaCadaPedidoComATopDestinoEONaoDeixaPendente() throws Throwable {
		// Here type 1100 exists with TIPMOV V, and the items carry QTDNEG with nothing delivered.
		sql("INSERT INTO TSIPAR (CHAVE, CODUSU, TIPO, INTEIRO) VALUES ('PAUSACONFAUTO', 0, 'I', 1)",
				"INSERT INTO TSIAGT (NUAGENDAMENTO, TIPOAGE, SEQUENCIA, TIPOEXEC, DHPROXEXEC, DESCRICAO, GERALOTEPARA, CONFIG) VALUES (1, 'FPA', 1, 'A', SYSDATE - 1, 'Pedidos', 'P', "
						+ "'<config codTop=\"1100\" serie=\"1\" email=\"f@g.h\" tamanhoBlocoAgend=\"5\"><filtersource><filter current=\"true\"><expression>this.CODEMP = 1</expression></filter></filtersource></config>')",
				"INSERT INTO TGFTOP (CODTIPOPER, DHALTER, CODTIPOPERDESTINO, TIPMOV) VALUES (1000, DATE '2020-01-01', 1100, 'P'), (1100, DATE '2020-01-01', NULL, 'V')",
				"INSERT INTO TGFCAB (NUNOTA, CODEMP, CODTIPOPER, DHTIPOPER, TIPMOV, STATUSNOTA, PENDENTE, DTNEG) VALUES (1, 1, 1000, DATE '2020-01-01', 'P', 'L', 'S', SYSDATE - 2), (2, 1, 1000, DATE '2020-01-01', 'P', 'L', 'S', SYSDATE - 1)",
				"INSERT INTO TGFITE (NUNOTA, SEQUENCIA, CODPROD, USOPROD, QTDNEG, QTDENTREGUE) VALUES (1, 1, 10, 'R', 2, 0), (2, 1, 10, 'R', 3, 0)");
		call("AgendadorFaturamentoPedidoJob.onSchedule", null);
		// Each order is linked to its own V note with its full ordered quantity attended, 2 and 3,
		// and is left not pending.
		assertEquals(Arrays.asList("1:V:2:N", "2:V:3:N"), column("SELECT VAR.NUNOTAORIG || ':' || CAB.TIPMOV || ':' || CAST(VAR.QTDATENDIDA AS INT) || ':' || PED.PENDENTE FROM TGFVAR VAR "
				+ "JOIN TGFCAB CAB ON CAB.NUNOTA = VAR.NUNOTA JOIN TGFCAB PED ON PED.NUNOTA = VAR.NUNOTAORIG ORDER BY 1"));
	}

	@Test
	public void avisaOPedidoQueFalhouNumBlocoAnterior() throws Throwable {
		// Block size 1, series 1000 and no filter, with a single order.
		sql("INSERT INTO TSIPAR (CHAVE, CODUSU, TIPO, INTEIRO) VALUES ('PAUSACONFAUTO', 0, 'I', 1)",
				"INSERT INTO TSIAGT (NUAGENDAMENTO, TIPOAGE, SEQUENCIA, TIPOEXEC, DHPROXEXEC, DESCRICAO, GERALOTEPARA, CONFIG) VALUES (1, 'FPA', 1, 'A', SYSDATE - 1, 'Pedidos', 'P', "
						+ "'<config codTop=\"1100\" serie=\"1000\" email=\"f@g.h\" tamanhoBlocoAgend=\"1\"/>')",
				"INSERT INTO TGFTOP (CODTIPOPER, DHALTER, CODTIPOPERDESTINO, TIPMOV) VALUES (1000, DATE '2020-01-01', 1100, 'P'), (1100, DATE '2020-01-01', NULL, 'V')",
				"INSERT INTO TGFCAB (NUNOTA, CODEMP, CODTIPOPER, DHTIPOPER, TIPMOV, STATUSNOTA, PENDENTE, DTNEG) VALUES (1, 1, 1000, DATE '2020-01-01', 'P', 'L', 'S', SYSDATE)",
				"INSERT INTO TGFITE (NUNOTA, SEQUENCIA, CODPROD, USOPROD, QTDNEG, QTDENTREGUE) VALUES (1, 1, 10, 'R', 2, 0)");
		call("AgendadorFaturamentoPedidoJob.onSchedule", null);
		// The single failure still reaches the message, in the singular wording.
		assertEquals(Arrays.asList("1 pedido(s) encontrados para o faturamento.\n0 nota(s) gerada(s).\n0 NF-e(s) pendente(s) de autorização.\n"
				+ " O número único de pedido, não foi faturado: 1, verifique no portal."), column("SELECT MENSAGEM FROM TMDFMG"));
	}

	/**
	 * The timeout turns a run that keeps fetching the same block into a failed test instead of a
	 * hang.
	 */
	@Test(timeout = 60000)
	public void terminaQuandoOBlocoCheioTrazOsMesmosPedidosNaoFaturados() throws Throwable {
		// Block size 2 equals the number of orders, and type 1100 has no TGFTOP row. Each block
		// comes back full with the same two orders.
		sql("INSERT INTO TSIPAR (CHAVE, CODUSU, TIPO, INTEIRO) VALUES ('PAUSACONFAUTO', 0, 'I', 1)",
				"INSERT INTO TSIAGT (NUAGENDAMENTO, TIPOAGE, SEQUENCIA, TIPOEXEC, DHPROXEXEC, DESCRICAO, GERALOTEPARA, CONFIG) VALUES (1, 'FPA', 1, 'A', SYSDATE - 1, 'Pedidos', 'P', "
						+ "'<config codTop=\"1100\" serie=\"1\" email=\"f@g.h\" tamanhoBlocoAgend=\"2\"/>')",
				"INSERT INTO TGFTOP (CODTIPOPER, DHALTER, CODTIPOPERDESTINO) VALUES (1000, DATE '2020-01-01', 1100)",
				"INSERT INTO TGFCAB (NUNOTA, CODEMP, CODTIPOPER, DHTIPOPER, TIPMOV, STATUSNOTA, PENDENTE, DTNEG) VALUES (1, 1, 1000, DATE '2020-01-01', 'P', 'L', 'S', SYSDATE - 2), "
						+ "(2, 1, 1000, DATE '2020-01-01', 'P', 'L', 'S', SYSDATE - 1)",
				"INSERT INTO TGFITE (NUNOTA, SEQUENCIA, CODPROD, USOPROD) VALUES (1, 1, 10, 'R'), (2, 1, 10, 'R')");
		call("AgendadorFaturamentoPedidoJob.onSchedule", null);
		// The run ends and reports both orders once, as in the first test.
		assertEquals(Arrays.asList("f@g.h|2 pedido(s) encontrados para o faturamento.\n0 nota(s) gerada(s).\n0 NF-e(s) pendente(s) de autorização.\n"
				+ " Os números únicos de pedidos, não foram faturados: 1, 2, verifique no portal."), column("SELECT EMAIL || '|' || MENSAGEM FROM TMDFMG"));
	}
}

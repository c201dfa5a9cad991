/*
 * Tests for PedidoTransferenciaFiliaisSP.gerarPedido, which builds a transfer order from the
 * pending orders of a load order and prices its items. One test walks through the refusals: no
 * items, no price, then no cost. The other checks the unit price taken from the latest cost and
 * the rounded total.
 */
package br.com.meldaria.mgecomercial.model.facades;

import static org.junit.Assert.assertEquals;

import br.com.meldaria.ws.HostTestSupport;

import java.util.Arrays;

import org.junit.Test;

/** PedidoTransferenciaFiliaisSP from the host's start. */
public class PedidoTransferenciaFiliaisSPBeanTest extends HostTestSupport {

	/**
	 * Origin company 2, series 1, TOP 700, sale type 1, company 1 and load order 5, shared by both
	 * tests.
	 */
	private static final String PEDIDO = "<requestBody><vlrs empOrig='2' serie='1' top='700' tipVenda='1' empNeg='1' ordCarga='5'/></requestBody>";

	/** Load order 5 of company 1 (partner 9) with order 1: product 10 pending, product 11 delivered. */
	private void ordemCarga() throws Exception {
		// TOP 700 starts with USARPRECOCUSTO 'N'; the tests switch it to 'M' for cost pricing.
		sql("INSERT INTO TSIEMP (CODEMP, CODPARC) VALUES (1, 9)", "INSERT INTO TGFORD (CODEMP, ORDEMCARGA) VALUES (1, 5)",
				"INSERT INTO TGFTOP (CODTIPOPER, DHALTER, TIPMOV, USARPRECOCUSTO) VALUES (700, TIMESTAMP '2020-01-01 00:00:00', 'P', 'N')",
				"INSERT INTO TGFTPV (CODTIPVENDA, DHALTER) VALUES (1, TIMESTAMP '2020-01-01 00:00:00')", "INSERT INTO TGFPRO (CODPROD, DESCRPROD) VALUES (10, 'A')",
				"INSERT INTO TGFPRO (CODPROD, DESCRPROD) VALUES (11, 'B')", "INSERT INTO TGFCAB (NUNOTA, CODEMP, ORDEMCARGA, TIPMOV, PENDENTE) VALUES (1, 1, 5, 'P', 'S')");
	}

	@Test
	public void gerarPedidoSomaOsPedidosPendentesDaOrdemEPrecificaOsItens() throws Throwable {
		ordemCarga();
		// Order 1 is pending but has no items yet, so nothing is found.
		assertEquals("Nenhum pedido foi encontrado para a empresa e ordem de carga informada.", failure("PedidoTransferenciaFiliaisSP.gerarPedido", PEDIDO));
		// Product 11 is fully delivered (5 of 5), while product 10 still has 4 pending (5 − 1).
		sql("INSERT INTO TGFITE (NUNOTA, SEQUENCIA, CODPROD, CODLOCALORIG, CONTROLE, QTDNEG, QTDENTREGUE, PENDENTE) VALUES (1, 1, 11, 0, ' ', 5, 5, 'S')",
				"INSERT INTO TGFITE (NUNOTA, SEQUENCIA, CODPROD, CODLOCALORIG, CONTROLE, QTDNEG, QTDENTREGUE, PENDENTE) VALUES (1, 2, 10, 0, ' ', 5, 1, 'S')");
		// With 'N', product 10 needs a price, and there is none.
		assertEquals("Produto 10 sem Preço.", failure("PedidoTransferenciaFiliaisSP.gerarPedido", PEDIDO));
		sql("UPDATE TGFTOP SET USARPRECOCUSTO = 'M'");
		// With 'M', it needs a cost instead, and TGFCUS is empty.
		assertEquals("Produto 10 sem Custo.", failure("PedidoTransferenciaFiliaisSP.gerarPedido", PEDIDO));
		// None of the failed runs left a new order behind.
		assertEquals(Arrays.asList("1"), column("SELECT COUNT(*) FROM TGFCAB"));
	}

	@Test
	public void gerarPedidoComCustoPrecificaPeloUltimoCustoDoTipoPedido() throws Throwable {
		ordemCarga();
		// Pending is 5 − 2 = 3. The two cost rows differ only in date and CUSMEDICM.
		sql("UPDATE TGFTOP SET USARPRECOCUSTO = 'M'", "INSERT INTO TGFITE (NUNOTA, SEQUENCIA, CODPROD, CODLOCALORIG, CONTROLE, QTDNEG, QTDENTREGUE, PENDENTE) VALUES (1, 1, 10, 0, ' ', 5, 2, 'S')",
				"INSERT INTO TGFCUS (CODPROD, CODEMP, CODLOCAL, CONTROLE, DTATUAL, CUSMEDICM, CUSREP) VALUES (10, 1, 0, ' ', TIMESTAMP '2024-01-01 00:00:00', 2, 1)",
				"INSERT INTO TGFCUS (CODPROD, CODEMP, CODLOCAL, CONTROLE, DTATUAL, CUSMEDICM, CUSREP) VALUES (10, 1, 0, ' ', TIMESTAMP '2025-01-01 00:00:00', 3.333, 1)");
		call("PedidoTransferenciaFiliaisSP.gerarPedido", PEDIDO);
		// The 2025 row's 3.333 is used, not the 2 from 2024, and 3 × 3.333 = 9.999 is stored as
		// 10.00.
		assertEquals(Arrays.asList("3.333:10.00"), column("SELECT VLRUNIT || ':' || VLRTOT FROM TGFITE WHERE NUNOTA <> 1"));
	}
}

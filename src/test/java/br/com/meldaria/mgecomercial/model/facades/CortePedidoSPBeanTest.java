/*
 * Tests order cutting for product 10 on two pending orders. Cuts are written into each item's
 * QTDCONFERIDA, either spread across the orders or filled one order after another. The summary
 * views report pending and cut quantities both in units and in the purchase unit. A box CX holds 3
 * units UN, which drives the QTDCPR values.
 */
package br.com.meldaria.mgecomercial.model.facades;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import br.com.meldaria.ws.HostTestSupport;

import java.util.Arrays;

import org.jdom.Element;
import org.junit.Test;

/** CortePedidoSP from the host's start. */
public class CortePedidoSPBeanTest extends HostTestSupport {

	/** Orders 1 and 2 of product 10 (6 and 3 pending units), released and pending; company 1 without WMS. */
	private void pedidos() throws Exception {
		// Local and control are switched off by parameter. Order 1 has 8 negotiated with 2
		// delivered, order 2 has 3 negotiated, and neither has anything cut yet.
		sql("INSERT INTO TSIPAR (CHAVE, CODUSU, TIPO, LOGICO) VALUES ('com.utiliza.local', 0, 'L', 'N')", "INSERT INTO TSIPAR (CHAVE, CODUSU, TIPO, LOGICO) VALUES ('com.utiliza.controle', 0, 'L', 'N')",
				"INSERT INTO TSIEMP (CODEMP, NOMEFANTASIA) VALUES (1, 'MATRIZ')", "INSERT INTO TGFEMP (CODEMP, UTILIZAWMS) VALUES (1, 'N')", "INSERT INTO TGFPAR (CODPARC, NOMEPARC) VALUES (5, 'CLIENTE')",
				"INSERT INTO TGFGRU (CODGRUPOPROD, DESCRGRUPOPROD) VALUES (1, 'FERRAGENS')", "INSERT INTO TGFLOC (CODLOCAL, DESCRLOCAL) VALUES (0, 'SEM LOCAL')",
				"INSERT INTO TGFPRO (CODPROD, DESCRPROD, DECQTD, CODGRUPOPROD, CODVOL, CODVOLCOMPRA) VALUES (10, 'PARAFUSO', 0, 1, 'UN', 'CX')",
				"INSERT INTO TGFVOA (CODPROD, CODVOL, CONTROLE, QUANTIDADE, DIVIDEMULTIPLICA) VALUES (10, 'CX', ' ', 3, 'M')",
				"INSERT INTO TGFTOP (CODTIPOPER, DHALTER, DESCROPER, TIPATUALWMS) VALUES (900, TIMESTAMP '2020-01-01 00:00:00', 'PEDIDO', 'N')",
				"INSERT INTO TGFTPV (CODTIPVENDA, DHALTER, DESCRTIPVENDA) VALUES (1, TIMESTAMP '2020-01-01 00:00:00', 'A VISTA')",
				"INSERT INTO TGFCAB (NUNOTA, NUMNOTA, CODEMP, CODPARC, TIPMOV, STATUSNOTA, PENDENTE, CODTIPOPER, DHTIPOPER, CODTIPVENDA, DHTIPVENDA, DTNEG) VALUES (1, 1, 1, 5, 'P', 'L', 'S', 900, TIMESTAMP '2020-01-01 00:00:00', 1, TIMESTAMP '2020-01-01 00:00:00', DATE '2024-01-01')",
				"INSERT INTO TGFCAB (NUNOTA, NUMNOTA, CODEMP, CODPARC, TIPMOV, STATUSNOTA, PENDENTE, CODTIPOPER, DHTIPOPER, CODTIPVENDA, DHTIPVENDA, DTNEG) VALUES (2, 2, 1, 5, 'P', 'L', 'S', 900, TIMESTAMP '2020-01-01 00:00:00', 1, TIMESTAMP '2020-01-01 00:00:00', DATE '2024-01-02')",
				"INSERT INTO TGFITE (NUNOTA, SEQUENCIA, CODEMP, CODPROD, CODVOL, CODLOCALORIG, CONTROLE, QTDNEG, QTDENTREGUE, QTDCONFERIDA, PENDENTE) VALUES (1, 1, 1, 10, 'UN', 0, ' ', 8, 2, 0, 'S')",
				"INSERT INTO TGFITE (NUNOTA, SEQUENCIA, CODEMP, CODPROD, CODVOL, CODLOCALORIG, CONTROLE, QTDNEG, QTDENTREGUE, QTDCONFERIDA, PENDENTE) VALUES (2, 1, 1, 10, 'UN', 0, ' ', 3, 0, 0, 'S')");
	}

	@Test
	public void cortarPedidosDistribuiOuOrdenaOCorteEntreOsItens() throws Throwable {
		pedidos();
		// Type D spreads the 4 over the 9 pending units. Order 1, with 6 pending, gets 3 and order
		// 2, with 3 pending, gets 1, close to the 6:3 shares of 2.67 and 1.33.
		call("CortePedidoSP.cortarPedidos", "<requestBody><pedidos qtdPendente='9' qtdCorte='4' tipoCorte='D'><p nroNota='1' nroItem='1'/><p nroNota='2' nroItem='1'/></pedidos></requestBody>");
		assertEquals(Arrays.asList("3", "1"), column("SELECT CAST(QTDCONFERIDA AS INT) FROM TGFITE ORDER BY NUNOTA"));
		// Type O fills the orders one after another: order 1 takes all 6 it has pending and order
		// 2 takes the remaining 1.
		call("CortePedidoSP.cortarPedidos", "<requestBody><pedidos qtdPendente='9' qtdCorte='7' tipoCorte='O'><p nroNota='1' nroItem='1'/><p nroNota='2' nroItem='1'/></pedidos></requestBody>");
		// The new cut replaces the earlier values instead of adding to them, since 3 + 6 would
		// exceed order 1's pending 6.
		assertEquals(Arrays.asList("6", "1"), column("SELECT CAST(QTDCONFERIDA AS INT) FROM TGFITE ORDER BY NUNOTA"));

		// Saving explicit cuts checks each one against its item's pending quantity, and the 7 on
		// order 1 is over its 6.
		String erro = failure("CortePedidoSP.salvarCortesPedidos", "<requestBody><pedidos><p nroNota='2' nroItem='1' qtdCorte='1'/><p nroNota='1' nroItem='1' qtdCorte='7'/></pedidos></requestBody>");
		assertTrue(erro, erro.contains("não pode ser maior que a quantidade 6,0 pendente"));
		// After the refused save, the cut values still read 6 and 1.
		assertEquals(Arrays.asList("6", "1"), column("SELECT CAST(QTDCONFERIDA AS INT) FROM TGFITE ORDER BY NUNOTA"));
	}

	@Test
	public void getProdutosEGetPedidosSomamOPendenteEConvertemAUnidadeDeCompra() throws Throwable {
		pedidos();
		// Order 2 now has 1 unit cut.
		sql("UPDATE TGFITE SET QTDCONFERIDA = 1 WHERE NUNOTA = 2");
		// Product 11 has no rows, so only product 10 comes back.
		Element produto = call("CortePedidoSP.getProdutos", "<requestBody><parans resourceID='corte' codEmp='1' listaProdutos='10, 11'/></requestBody>").getChild("produtos").getChild("produto");
		// QTD is the negotiated 8 + 3 = 11, DIFERENCA is the pending 6 + 3 = 9 and CORTE is the 1
		// unit cut. QTDLIQ is 9 − 1 = 8, and QTDCPR is 11 / 3 = 3.67 boxes.
		assertEquals("10:SEM LOCAL:11:9:1:8:3.67", produto.getChildText("CODPROD") + ":" + produto.getChildText("DESCRLOCAL") + ":" + produto.getChildText("QTD") + ":" + produto.getChildText("DIFERENCA") + ":"
				+ produto.getChildText("CORTE") + ":" + produto.getChildText("QTDLIQ") + ":" + produto.getChildText("QTDCPR"));

		// The start date is written day first, so it is 2 January 2024 and leaves out order 1,
		// dated the day before.
		Element pedidos = call("CortePedidoSP.getPedidos", "<requestBody><parans codProd='10' dtInicial='02/01/2024'/></requestBody>").getChild("pedidos");
		assertEquals(1, pedidos.getChildren().size());
		// Order 2's 3 units make 1 box.
		assertEquals("2:1", pedidos.getChild("pedido").getChildText("NUNOTA") + ":" + pedidos.getChild("pedido").getChildText("QTDCPR"));
	}
}

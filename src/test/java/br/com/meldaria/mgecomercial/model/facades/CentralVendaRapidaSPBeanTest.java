/*
 * Calls CentralVendaRapidaSP services for the quick-sale cart. It checks the cart header (TGFCVR),
 * its items (TGFIVR), its financial rows (TGFFVR) and the XML answers of the price, discount,
 * product and stock queries. linhas seeds the seller, partner, TOP, sale types and products that
 * most tests share. item builds an item request bound to cart 1, so it only works after a header
 * call has created that cart. Each item save retotals the header, and the first test shows it also
 * clears the cart's financial rows.
 */
package br.com.meldaria.mgecomercial.model.facades;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import br.com.meldaria.ws.HostTestSupport;

import java.util.Arrays;

import org.jdom.Element;
import org.junit.Test;

/** CentralVendaRapidaSP from the host's start, with the rules of regrasCVR.xml on its saves. */
public class CentralVendaRapidaSPBeanTest extends HostTestSupport {

	private void linhas() throws Exception {
		// Partner 1 has seller 5, so a header sent without CODVEND takes 5. TOP 900 is an order
		// ('P'), and sale types 10 and 20 let tests switch the negotiation type.
		sql("INSERT INTO TGFVEN (CODVEND, TIPVEND) VALUES (5, 'V')", "INSERT INTO TGFPAR (CODPARC, NOMEPARC, CODVEND) VALUES (1, 'MARIA', 5)",
				"INSERT INTO TGFTOP (CODTIPOPER, DHALTER, DESCROPER, TIPMOV, CALCICMS, SOMARIPI) VALUES (900, TIMESTAMP '2024-01-01 00:00:00', 'PEDIDO', 'P', 'N', 'S')",
				"INSERT INTO TGFTPV (CODTIPVENDA, DHALTER, DESCRTIPVENDA, ATIVO) VALUES (10, TIMESTAMP '2024-01-01 00:00:00', 'A VISTA', 'S')",
				"INSERT INTO TGFTPV (CODTIPVENDA, DHALTER, DESCRTIPVENDA, ATIVO) VALUES (20, TIMESTAMP '2024-01-01 00:00:00', '2X', 'S')",
				"INSERT INTO TGFPRO (CODPROD, DESCRPROD, CODVOL, ATIVO, USOPROD, DECQTD, DECVLR, USALOCAL, TIPCONTEST, TIPLANCNOTA) VALUES (100, 'CANETA AZUL', 'UN', 'S', 'R', 0, 2, 'N', 'N', 'A')",
				"INSERT INTO TGFPRO (CODPROD, DESCRPROD, CODVOL, ATIVO, USOPROD, DECQTD, DECVLR, USALOCAL, TIPCONTEST, TIPLANCNOTA) VALUES (101, 'LAPIS PRETO', 'UN', 'S', 'R', 0, 2, 'N', 'N', 'A')");
	}

	private String item(String produto, String qtd, String vlrUnit) {
		// NUCVR is fixed at 1, the number the first header inclusion receives.
		return "<requestBody><params><item><NUCVR>1</NUCVR><CODPROD>" + produto + "</CODPROD><QTDNEG>" + qtd + "</QTDNEG><VLRUNIT>" + vlrUnit + "</VLRUNIT></item></params></requestBody>";
	}

	@Test
	public void pedidoComItensPreencheTotalizaERefazOFinanceiro() throws Throwable {
		linhas();
		Element cab = call("CentralVendaRapidaSP.incluirAlterarCabecalho",
				"<requestBody><params><cab><CODEMP>1</CODEMP><CODPARC>1</CODPARC><CODTIPOPER>900</CODTIPOPER><CODTIPVENDA>10</CODTIPVENDA></cab></params></requestBody>");
		// The first cart gets NUCVR 1.
		assertEquals("1", cab.getChild("cab").getChildText("NUCVR"));
		// CODVEND comes from the partner, TIPMOV from TOP 900 and DHTIPOPER from the TOP's
		// DHALTER; the request sent none of them.
		assertEquals(Arrays.asList("5:P:2024-01-01 00:00:00"), column("SELECT CODVEND || ':' || TIPMOV || ':' || DHTIPOPER FROM TGFCVR"));
		// A financial row of 99 planted before the items; after the item saves its count must be
		// zero.
		sql("INSERT INTO TGFFVR (NUFVR, NUCVR, VLRDESDOB) VALUES (1, 1, 99)");
		call("CentralVendaRapidaSP.incluirAlterarItemPedido", item("100", "3", "2.50"));
		call("CentralVendaRapidaSP.incluirAlterarItemPedido", item("101", "1", "4"));
		// 3 × 2.50 = 7.50 and 1 × 4 = 4.00, in sequences 1 and 2.
		assertEquals(Arrays.asList("1:7.50", "2:4.00"), column("SELECT SEQIVR || ':' || VLRTOT FROM TGFIVR ORDER BY SEQIVR"));
		// The header total is 7.50 + 4.00.
		assertEquals(Arrays.asList("11.50"), column("SELECT VLRNOTA FROM TGFCVR"));
		assertEquals(Arrays.asList("0"), column("SELECT COUNT(*) FROM TGFFVR"));
		call("CentralVendaRapidaSP.removerItemPedido", "<requestBody><params><itens><item><NUCVR>1</NUCVR><SEQIVR>1</SEQIVR></item></itens></params></requestBody>");
		// Removing sequence 1 leaves only the 4.00 item.
		assertEquals(Arrays.asList("4.00"), column("SELECT VLRNOTA FROM TGFCVR"));
		call("CentralVendaRapidaSP.descartarCarrinho", "<requestBody><params NUCVR='1'/></requestBody>");
		// Discarding keeps the cart row and marks it 'E'.
		assertEquals(Arrays.asList("E"), column("SELECT STATUS FROM TGFCVR"));
	}

	@Test
	public void itemSemQuantidadeERecusadoAMenosQueATopAceiteZero() throws Throwable {
		linhas();
		// This header is sent without CODTIPVENDA.
		call("CentralVendaRapidaSP.incluirAlterarCabecalho", "<requestBody><params><cab><CODEMP>1</CODEMP><CODPARC>1</CODPARC><CODTIPOPER>900</CODTIPOPER></cab></params></requestBody>");
		assertEquals("O campo 'Quantidade' deve ser maior que zero.", failure("CentralVendaRapidaSP.incluirAlterarItemPedido", item("100", "0", "1")));
		// The parameter's text lists TOP codes separated by ';'. Once it includes 900, a zero
		// quantity is accepted.
		sql("INSERT INTO TSIPAR (CHAVE, CODUSU, TIPO, TEXTO) VALUES ('top.qtd.zero', 0, 'T', '800;900')");
		call("CentralVendaRapidaSP.incluirAlterarItemPedido", item("100", "0", "1"));
		assertEquals(Arrays.asList("1"), column("SELECT COUNT(*) FROM TGFIVR"));
	}

	@Test
	public void trocaDoTipoDeNegociacaoRecalculaOPrecoDosItens() throws Throwable {
		linhas();
		// Sets mode 1 of com.recalcula.preco.altera.tipneg and adds a table 0 in force that prices
		// product 101 at 3.75.
		sql("INSERT INTO TSIPAR (CHAVE, CODUSU, TIPO, INTEIRO) VALUES ('com.recalcula.preco.altera.tipneg', 0, 'I', 1)", "INSERT INTO TGFTAB (NUTAB, CODTAB, DTVIGOR) VALUES (1, 0, TIMESTAMP '2020-01-01 00:00:00')",
				"INSERT INTO TGFEXC (NUTAB, CODPROD, CODLOCAL, CONTROLE, VLRVENDA) VALUES (1, 101, 0, ' ', 3.75)");
		call("CentralVendaRapidaSP.incluirAlterarCabecalho", "<requestBody><params><cab><CODEMP>1</CODEMP><CODPARC>1</CODPARC><CODTIPOPER>900</CODTIPOPER><CODTIPVENDA>10</CODTIPVENDA></cab></params></requestBody>");
		call("CentralVendaRapidaSP.incluirAlterarItemPedido", item("101", "2", "4"));
		// CAMPOALTERADO names the changed field. The header is identified by NUCVR 1, and only
		// CODTIPVENDA is sent.
		call("CentralVendaRapidaSP.incluirAlterarCabecalho", "<requestBody><params CAMPOALTERADO='CODTIPVENDA'><cab><NUCVR>1</NUCVR><CODTIPVENDA>20</CODTIPVENDA></cab></params></requestBody>");
		// The typed price of 4 is replaced by the table's 3.75, giving 2 × 3.75 = 7.50, and the
		// header total follows.
		assertEquals(Arrays.asList("3.75:7.50"), column("SELECT VLRUNIT || ':' || VLRTOT FROM TGFIVR"));
		assertEquals(Arrays.asList("20:7.50"), column("SELECT CODTIPVENDA || ':' || VLRNOTA FROM TGFCVR"));
	}

	@Test
	public void trocaDoVendedorComOTipoDeNegociacaoRecalculaOPrecoPorVendedor() throws Throwable {
		linhas();
		// Here prices come per seller (os.tipo.tabela.preco 1) and the recalculation mode is 2.
		// Seller 6 is added so the header can switch to it.
		sql("INSERT INTO TSIPAR (CHAVE, CODUSU, TIPO, INTEIRO) VALUES ('os.tipo.tabela.preco', 0, 'I', 1)", "INSERT INTO TSIPAR (CHAVE, CODUSU, TIPO, INTEIRO) VALUES ('com.recalcula.preco.altera.tipneg', 0, 'I', 2)",
				"INSERT INTO TGFVEN (CODVEND, TIPVEND) VALUES (6, 'V')", "INSERT INTO TGFTAB (NUTAB, CODTAB, DTVIGOR) VALUES (1, 0, TIMESTAMP '2020-01-01 00:00:00')",
				"INSERT INTO TGFEXC (NUTAB, CODPROD, CODLOCAL, CONTROLE, VLRVENDA) VALUES (1, 101, 0, ' ', 3.75)");
		call("CentralVendaRapidaSP.incluirAlterarCabecalho", "<requestBody><params><cab><CODEMP>1</CODEMP><CODPARC>1</CODPARC><CODTIPOPER>900</CODTIPOPER><CODTIPVENDA>10</CODTIPVENDA></cab></params></requestBody>");
		call("CentralVendaRapidaSP.incluirAlterarItemPedido", item("101", "2", "4"));
		// Sale type and seller change in one call; the expected price is again 3.75, for a total
		// of 7.50.
		call("CentralVendaRapidaSP.incluirAlterarCabecalho", "<requestBody><params CAMPOALTERADO='CODTIPVENDA'><cab><NUCVR>1</NUCVR><CODTIPVENDA>20</CODTIPVENDA><CODVEND>6</CODVEND></cab></params></requestBody>");
		assertEquals(Arrays.asList("3.75:7.50"), column("SELECT VLRUNIT || ':' || VLRTOT FROM TGFIVR"));
	}

	@Test
	public void detalhesDoPrecoTrazemOPrecoDaTabelaZeroEmVigor() throws Throwable {
		linhas();
		// Both tables have CODTAB 0, but NUTAB 2 starts far in the future, so only NUTAB 1 is in
		// force. Its 2.50 is expected, not the 9.
		sql("INSERT INTO TGFNTA (CODTAB, NOMETAB) VALUES (0, 'PADRAO')", "INSERT INTO TGFTAB (NUTAB, CODTAB, DTVIGOR) VALUES (1, 0, TIMESTAMP '2020-01-01 00:00:00')",
				"INSERT INTO TGFTAB (NUTAB, CODTAB, DTVIGOR) VALUES (2, 0, TIMESTAMP '2099-01-01 00:00:00')", "INSERT INTO TGFEXC (NUTAB, CODPROD, CODLOCAL, CONTROLE, VLRVENDA) VALUES (1, 100, 0, ' ', 2.50)",
				"INSERT INTO TGFEXC (NUTAB, CODPROD, CODLOCAL, CONTROLE, VLRVENDA) VALUES (2, 100, 0, ' ', 9)");
		Element preco = call("CentralVendaRapidaSP.consultarDetalhesPreco", "<requestBody><criterio CODPROD='100'/></requestBody>").getChild("produto").getChild("precos").getChild("preco");
		assertEquals("1:2.50", preco.getChildText("NUTAB") + ":" + preco.getChildText("VALOR"));
	}

	@Test
	public void descontoPorQuantidadeEmValorTiraOValorDoPrecoDaTabela() throws Throwable {
		// No linhas here: only promotion 7, with a quantity band of 10 at 30 and TIPDESC 'V'.
		sql("INSERT INTO TGFDES (NUPROMOCAO, USADESCQTD) VALUES (7, 'S')", "INSERT INTO TGFDPQ (NUPROMOCAO, SEQUENCIA, PERCDESC, QTDE, TIPDESC) VALUES (7, 1, 30, 10, 'V')");
		Element faixa = call("CentralVendaRapidaSP.getDescontoPorQuantidade", "<requestBody><criterio NUPROMOCAO='7' PRECOTAB='120'/></requestBody>").getChild("desconto").getChild("descPorQuantidade");
		// With TIPDESC 'V' the 30 is a value: 120 − 30 = 90.00 and 30 / 120 = 25.00 percent.
		assertEquals("30:25.00:90.00", faixa.getChildText("VLRDESC") + ":" + faixa.getChildText("PERCDESC") + ":" + faixa.getChildText("PRECO"));
	}

	@Test
	public void consultaProdutosPeloTextoEPaginada() throws Throwable {
		linhas();
		// The search text has an accent and is in lower case, yet it must match 'CANETA AZUL' and
		// not 'LAPIS PRETO'.
		Element resposta = call("CentralVendaRapidaSP.consultarProdutos", "<requestBody><filtros><criterio><VALOR>canéta</VALOR></criterio></filtros></requestBody>");
		assertEquals(1, resposta.getChild("produtos").getChildren().size());
		assertEquals("CANETA AZUL", resposta.getChild("produtos").getChild("produto").getChildText("DESCRPROD"));
		assertTrue(resposta.getChild("pagination") != null);
	}

	@Test
	public void detalhesDoEstoqueComWmsTrazemODisponivelForaDeDocaEEnderecoBloqueado() throws Throwable {
		linhas();
		// Company 1 uses WMS. Addresses 10 and 11 are free, 12 is blocked and 11 is also a dock.
		// Address 10 holds 30 units with 4 pending out, plus a '#EXPLOTESEP' control row of 2.
		sql("INSERT INTO TSIEMP (CODEMP, NOMEFANTASIA) VALUES (1, 'MATRIZ')", "INSERT INTO TGFEMP (CODEMP, UTILIZAWMS, WMSLOCALAJEST) VALUES (1, 'S', 0)",
				"INSERT INTO TGFLOC (CODLOCAL, DESCRLOCAL) VALUES (0, 'GERAL')", "INSERT INTO TGFEST (CODEMP, CODPROD, CODLOCAL, CONTROLE, CODPARC, TIPO, ATIVO, ESTOQUE, RESERVADO) VALUES (1, 100, 0, ' ', 0, 'P', 'S', 50, 5)",
				"INSERT INTO TGWEND (CODEND, CODEMP, BLOQUEADO) VALUES (10, 1, 'N'), (11, 1, 'N'), (12, 1, 'S')", "INSERT INTO TGWDCA (CODEND, TIPDOCA) VALUES (11, 'S')",
				"INSERT INTO TGWEST (CODEND, CODPROD, CONTROLE, ESTOQUEVOLPAD, SAIDPENDVOLPAD) VALUES (10, 100, ' ', 30, 4), (11, 100, ' ', 7, 0), (12, 100, ' ', 8, 0), (10, 100, '#EXPLOTESEP', 2, 0)");
		Element estoque = call("CentralVendaRapidaSP.consultarDetalhesEstoque", "<requestBody><filtros><criterio><VALOR>100</VALOR><TEMWMS>S</TEMWMS></criterio></filtros></requestBody>")
				.getChild("produto").getChild("estoques").getChild("estoque");
		// DISPONIVEL is 50 − 5 = 45. The WMS figure keeps only address 10's plain row, 30 − 4 =
		// 26, leaving out the dock, the blocked address and the '#EXPLOTESEP' row.
		assertEquals("45:26", estoque.getChildText("DISPONIVEL") + ":" + estoque.getChildText("WMSESTDISPONIVEL"));
	}
}

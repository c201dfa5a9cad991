/*
 * Exercises the product–partner relationship service through the dispatcher: the TOP filter lists,
 * the consultation of a product's sales to partners, and the detail view. The consultation is
 * checked both grouped and row by row with previous prices, and the detail with stock and monthly
 * history. Each test seeds its own tables in a fresh database and reads the XML response by
 * walking child elements.
 */
package br.com.meldaria.mgecomercial.model.facades;

import static org.junit.Assert.assertEquals;

import br.com.meldaria.ws.HostTestSupport;

import org.jdom.Element;
import org.junit.Test;

/** RelacaoProdutoParceiroSP from the host's start. */
public class RelacaoProdutoParceiroSPBeanTest extends HostTestSupport {

	@Test
	public void getFiltrosTOPListaGruposDasTopsPermitidasETiposDeMovimento() throws Throwable {
		// Three TOPs are seeded: one with group VENDAS, one with a null group, and one with TIPMOV
		// Z and group OUTROS. The expected list reports the null group as SEM GRUPO and leaves
		// OUTROS out.
		sql("INSERT INTO TGFTOP (CODTIPOPER, DHALTER, TIPMOV, GRUPO) VALUES (1, DATE '2020-01-01', 'V', 'VENDAS')", "INSERT INTO TGFTOP (CODTIPOPER, DHALTER, TIPMOV, GRUPO) VALUES (2, DATE '2020-01-01', 'C', NULL)",
				"INSERT INTO TGFTOP (CODTIPOPER, DHALTER, TIPMOV, GRUPO) VALUES (3, DATE '2020-01-01', 'Z', 'OUTROS')");
		Element filtros = call("RelacaoProdutoParceiroSP.getFiltrosTOP", null).getChild("filtros");
		StringBuilder grupos = new StringBuilder();
		for (Object g : filtros.getChild("grupos").getChildren()) {
			grupos.append(((Element) g).getText()).append(';');
		}
		// Each group name is followed by a semicolon, so two groups leave a trailing separator.
		assertEquals("VENDAS;SEM GRUPO;", grupos.toString());
		// Only the first tipMov entry is checked, by its desc attribute.
		assertEquals("Pedido de Venda", ((Element) filtros.getChild("tipMov").getChildren().get(0)).getAttributeValue("desc"));
	}

	@Test
	public void consultarAgrupaAsNegociacoesDoProdutoComOParceiroEAVariacaoDePreco() throws Throwable {
		// Controle and local usage are switched off by parameter. Three sales of product 100 to
		// partner 10 are dated 2021-01-10, 2021-02-10 and 2020-12-10, with quantities 2, 3 and 1
		// and totals 20, 36 and 8.
		sql("INSERT INTO TSIPAR (CHAVE, CODUSU, TIPO, LOGICO) VALUES ('com.utiliza.controle', 0, 'L', 'N')", "INSERT INTO TSIPAR (CHAVE, CODUSU, TIPO, LOGICO) VALUES ('com.utiliza.local', 0, 'L', 'N')",
				"INSERT INTO TGFTOP (CODTIPOPER, DHALTER, TIPMOV) VALUES (1, DATE '2020-01-01', 'V')", "INSERT INTO TGFPAR (CODPARC, NOMEPARC) VALUES (10, 'LOJA')",
				"INSERT INTO TGFPRO (CODPROD, DESCRPROD, CODVOL) VALUES (100, 'PARAFUSO', 'UN')",
				"INSERT INTO TGFCAB (NUNOTA, CODPARC, TIPMOV, CODTIPOPER, DHTIPOPER, DTNEG) VALUES (1, 10, 'V', 1, DATE '2020-01-01', DATE '2021-01-10')",
				"INSERT INTO TGFCAB (NUNOTA, CODPARC, TIPMOV, CODTIPOPER, DHTIPOPER, DTNEG) VALUES (2, 10, 'V', 1, DATE '2020-01-01', DATE '2021-02-10')",
				"INSERT INTO TGFCAB (NUNOTA, CODPARC, TIPMOV, CODTIPOPER, DHTIPOPER, DTNEG) VALUES (3, 10, 'V', 1, DATE '2020-01-01', DATE '2020-12-10')",
				"INSERT INTO TGFITE (NUNOTA, SEQUENCIA, CODPROD, CODVOL, CONTROLE, CODLOCALORIG, QTDNEG, VLRUNIT, VLRTOT) VALUES (1, 1, 100, 'UN', ' ', 0, 2, 10, 20)",
				"INSERT INTO TGFITE (NUNOTA, SEQUENCIA, CODPROD, CODVOL, CONTROLE, CODLOCALORIG, QTDNEG, VLRUNIT, VLRTOT) VALUES (2, 1, 100, 'UN', ' ', 0, 3, 12, 36)",
				"INSERT INTO TGFITE (NUNOTA, SEQUENCIA, CODPROD, CODVOL, CONTROLE, CODLOCALORIG, QTDNEG, VLRUNIT, VLRTOT) VALUES (3, 1, 100, 'UN', ' ', 0, 1, 8, 8)");
		// With agrupar set and dtIni 01/01/2021, the 2020 note falls outside the range. The single
		// grouped row therefore sums notes 1 and 2: quantity 2+3=5 and value 20+36=56.
		Element row = call("RelacaoProdutoParceiroSP.consultar", "<requestBody><filtro agrupar='true' codProd='100' dtIni='01/01/2021'><tipMov><TIPMOV>V</TIPMOV></tipMov></filtro></requestBody>").getChild("result").getChild("data").getChild("row");
		// Decimal commas are swapped for points, so the check holds whichever separator the
		// response uses.
		assertEquals("5.00 56.00", (row.getChildText("SOMAQTD") + " " + row.getChildText("SOMAVALOR")).replace(',', '.'));
		StringBuilder anteriores = new StringBuilder();
		// With exibirVar, each note is listed with VLRANT. Note 1's value is 8, taken from the
		// 2020 note even though that note is outside the range, and note 2's is 10, taken from
		// note 1.
		for (Object r : call("RelacaoProdutoParceiroSP.consultar", "<requestBody><filtro exibirVar='true' codProd='100' dtIni='01/01/2021'><tipMov><TIPMOV>V</TIPMOV></tipMov></filtro></requestBody>").getChild("result").getChild("data").getChildren("row")) {
			anteriores.append(((Element) r).getChildText("NUNOTA")).append(':').append(((Element) r).getChildText("VLRANT").replace(',', '.')).append(' ');
		}
		assertEquals("1:8.00 2:10.00 ", anteriores.toString());
		// Every item gets ATUALESTOQUE -1. Two stock rows follow: a TIPO P row with ESTOQUE 7 and
		// RESERVADO 2, and a TIPO T row of 4 at partner 10.
		sql("UPDATE TGFITE SET ATUALESTOQUE = -1", "INSERT INTO TGFEST (CODEMP, CODPROD, CODLOCAL, CONTROLE, CODPARC, TIPO, ESTOQUE, RESERVADO) VALUES (1, 100, 0, ' ', 0, 'P', 7, 2)",
				"INSERT INTO TGFEST (CODEMP, CODPROD, CODLOCAL, CONTROLE, CODPARC, TIPO, ESTOQUE) VALUES (1, 100, 0, ' ', 10, 'T', 4)");
		// The detail covers three months up to 28/02/2021, with PP on and PT and TP off, and asks
		// for the history and stock sections.
		Element detalhe = call("RelacaoProdutoParceiroSP.getDetalhe", "<requestBody><filtro codProd='100' dtFim='28/02/2021'><tipMov><TIPMOV>V</TIPMOV></tipMov><conf meses='3' PP='true' PT='false' TP='false' hist='true' est='true'/></filtro></requestBody>").getChild("detail");
		// The expected 5 matches the TIPO P row's 7 less its 2 reserved.
		assertEquals("5.00", detalhe.getChild("total").getChild("row").getChildText("DISPONIVEL").replace(',', '.'));
		// Only one of the two seeded stock rows is expected back.
		assertEquals(1, detalhe.getChild("est").getChildren("row").size());
		StringBuilder hist = new StringBuilder();
		for (Object r : detalhe.getChild("hist").getChildren("row")) {
			hist.append(((Element) r).getChildText("DT")).append(':').append(new java.math.BigDecimal(((Element) r).getChildText("QTDNEG")).intValue()).append(' ');
		}
		// History has one row per month, newest first, from 12/2020 to 02/2021 with quantities 1,
		// 2 and 3. QTDNEG is reduced to an int so its decimal format does not matter.
		assertEquals("02/2021:3 01/2021:2 12/2020:1 ", hist.toString());
	}
}

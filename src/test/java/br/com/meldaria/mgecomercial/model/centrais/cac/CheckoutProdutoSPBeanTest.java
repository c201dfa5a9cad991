/*
 * Each test seeds the rows a CheckoutProdutoSP service reads, invokes it and checks the reply or
 * the rows it wrote. Beyond grades, the tests cover barcode lookup, checkouts in progress and
 * their cancelling, cash withdrawals posted as bank movements, adding items to a checkout, and
 * exporting a note's XML into the HTTP session.
 */
package br.com.meldaria.mgecomercial.model.centrais.cac;

import static org.junit.Assert.assertEquals;

import br.com.meldaria.ws.HostTestSupport;

import org.jdom.Element;
import org.junit.Test;

/** CheckoutProdutoSP from the host's start: a product's grade, the stock of its controls and their names. */
public class CheckoutProdutoSPBeanTest extends HostTestSupport {

	/**
	 * COR, of type L, is the row attribute. The stock of control COR:AZ/TAM:P adds companies 1 and
	 * 2, 7 + 3 = 10. The second control has no TGFEST row and reports the text null.
	 */
	@Test
	public void gradeDoProdutoComOEstoqueDeCadaControle() throws Throwable {
		sql("INSERT INTO TGFPRO (CODPROD, IDGRADE, TIPCONTEST) VALUES (500, 9, 'G')", "INSERT INTO TGFBAR (CODBARRA, CODPROD) VALUES ('7890001', 500)",
				"INSERT INTO TGFGRDATB (IDGRADE, IDATB, ABVATB, NOMEATB, ORDCAMP, TIPO) VALUES (9, 1, 'COR', 'Cor', 1, 'L')",
				"INSERT INTO TGFGRDATB (IDGRADE, IDATB, ABVATB, NOMEATB, ORDCAMP, TIPO) VALUES (9, 2, 'TAM', 'Tamanho', 2, 'C')",
				"INSERT INTO TGFGRDVCL (IDGRADE, IDATB, IDVCL, ABVVAR, NOMVAR) VALUES (9, 1, 1, 'AZ', 'Azul')",
				"INSERT INTO TGFGRDVCL (IDGRADE, IDATB, IDVCL, ABVVAR, NOMVAR) VALUES (9, 1, 2, 'VM', 'Vermelho')",
				"INSERT INTO TGFGRDVCL (IDGRADE, IDATB, IDVCL, ABVVAR, NOMVAR) VALUES (9, 2, 1, 'P', 'Pequeno')",
				"INSERT INTO TGFEST (CODEMP, CODPROD, CODLOCAL, CONTROLE, CODPARC, TIPO, ESTOQUE) VALUES (1, 500, 1, 'COR:AZ/TAM:P', 0, 'P', 7)",
				"INSERT INTO TGFEST (CODEMP, CODPROD, CODLOCAL, CONTROLE, CODPARC, TIPO, ESTOQUE) VALUES (2, 500, 1, 'COR:AZ/TAM:P', 0, 'P', 3)");
		Element resposta = call("CheckoutProdutoSP.getAtributosVariacoesByIdGrade", "<requestBody><params><IDGRADE>9</IDGRADE><CODPROD>500</CODPROD></params></requestBody>");
		assertEquals("COR", resposta.getChild("atributoGrade").getChild("atributoLinha").getAttributeValue("abreviatura"));
		Element controles = resposta.getChild("controlesEstoque");
		assertEquals(2, controles.getChildren().size());
		assertEquals(10, new java.math.BigDecimal(((Element) controles.getChildren().get(0)).getAttributeValue("estoque")).intValue());
		assertEquals("null", ((Element) controles.getChildren().get(1)).getAttributeValue("estoque"));

		Element descricao = call("CheckoutProdutoSP.getDescricoesControle", "<requestBody><params><CODPROD>500</CODPROD><CONTROLE>COR:VM/TAM:P</CONTROLE></params></requestBody>").getChild("descricaoControle");
		// Each part of COR:VM/TAM:P is named from TGFGRDVCL: VM as Vermelho and P as Pequeno.
		assertEquals("Vermelho", descricao.getChild("primeiraCombinacao").getAttributeValue("variacao"));
		assertEquals("Pequeno", descricao.getChild("segundaCombinacao").getAttributeValue("variacao"));

		// The barcode finds product 500 for company 2. With the TSIPAR flag on, company 3, which
		// has no stock, gets an empty PRODUTO.
		assertEquals("500", call("CheckoutProdutoSP.obterInfoControleGradeProduto", "<requestBody><params CODBARRA='7890001' CODEMP='2'/></requestBody>").getChild("PRODUTO").getChildText("CODPROD"));
		sql("INSERT INTO TSIPAR (CHAVE, CODUSU, TIPO, LOGICO) VALUES ('com.usa.empresa.nota.busca.estoque.codbarra', 0, 'L', 'S')");
		assertEquals(0, call("CheckoutProdutoSP.obterInfoControleGradeProduto", "<requestBody><params CODBARRA='7890001' CODEMP='3'/></requestBody>").getChild("PRODUTO").getChildren().size());
	}

	/**
	 * Only checkout 1 matches layout 1 for user 0, with two items worth 20 + 7.5 = 27.5.
	 * Cancelling it deletes its header and its items, so only checkout 2 is left in either table.
	 */
	@Test
	public void checkoutsEmAndamentoDoUsuarioECancelamento() throws Throwable {
		sql("INSERT INTO TGFCKC (NUCKC, CODUSU, NULAYOUT, CODPARC) VALUES (1, 0, 1, 5)", "INSERT INTO TGFCKC (NUCKC, CODUSU, NULAYOUT, CODPARC) VALUES (2, 0, 2, 6)",
				"INSERT INTO TGFCKI (NUCKC, SEQCKI, CODPROD, VLRTOT, DHALTER) VALUES (1, 1, 500, 20, TIMESTAMP '2026-12-12 10:00:00')",
				"INSERT INTO TGFCKI (NUCKC, SEQCKI, CODPROD, VLRTOT, DHALTER) VALUES (1, 2, 501, 7.5, TIMESTAMP '2026-12-12 10:05:00')",
				"INSERT INTO TGFCKI (NUCKC, SEQCKI, CODPROD, VLRTOT, DHALTER) VALUES (2, 1, 500, 9, TIMESTAMP '2026-12-12 11:00:00')");
		Element checkouts = call("CheckoutProdutoSP.getCheckoutsEmAndamento", "<requestBody><params nuLayout='1'/></requestBody>").getChild("checkouts");
		assertEquals(1, checkouts.getChildren().size());
		assertEquals("2", checkouts.getChild("checkout").getChildText("QTDPROD"));
		assertEquals("27.5", checkouts.getChild("checkout").getChildText("VLRTOT"));
		call("CheckoutProdutoSP.cancelar", "<requestBody><params NUCKC='1'/></requestBody>");
		assertEquals(java.util.Arrays.asList("2"), column("SELECT NUCKC FROM TGFCKC UNION SELECT NUCKC FROM TGFCKI"));
	}

	/**
	 * A withdrawal of 30 writes two bank movements. One goes out (RECDESP −1) of the cash box's
	 * account 1 with launch 11, CODLANCBCOPAG. The other comes in (RECDESP 1) to account 8, taken
	 * from the TSIPAR setting, with launch 12, CODLANCBCOREC.
	 */
	@Test
	public void sangriaSaiDaContaDoCaixaEEntraNaDoUsuario() throws Throwable {
		sql("INSERT INTO TSIUSU (CODUSU, NOMEUSU) VALUES (0, 'SUP')", "INSERT INTO TSIEMP (CODEMP) VALUES (1)", "INSERT INTO TGFEMP (CODEMP, CODLANCBCOPAG, CODLANCBCOREC, TOPSANGSUPRI) VALUES (1, 11, 12, 950)",
				"INSERT INTO TGFTOP (CODTIPOPER, DHALTER, TIPMOV) VALUES (950, TIMESTAMP '2026-01-01 00:00:00', 'J')",
				"INSERT INTO TSIPAR (CHAVE, CODUSU, TIPO, INTEIRO) VALUES ('com.conta.sangria.suprimento', 0, 'I', 8)",
				"INSERT INTO TGFCXA (NUCAIXA, CODUSU, DTABERTURA, CODCTABCOINT) VALUES (3, 0, TIMESTAMP '2026-12-12 08:00:00', 1)");
		call("CheckoutProdutoSP.processarSangriaSuprimentoCaixaCheckout", "<requestBody><params VALOR='30' TIPMOV='1' CODEMP='1'/></requestBody>");
		assertEquals(java.util.Arrays.asList("1:11:-1:30", "8:12:1:30"), column("SELECT CODCTABCOINT || ':' || CODLANC || ':' || RECDESP || ':' || VLRLANC FROM TGFMBC ORDER BY NUBCO"));
	}

	/**
	 * NUCKC 0 opens checkout 1 with item 1, and passing NUCKC 1 adds item 2 to it. The header
	 * takes partner 5 and TOP 910 from the CabecalhoNota block. Each item gets product 700 from
	 * the barcode and a quantity of 2.
	 */
	@Test
	public void incluirItemAbreOCheckoutComOProdutoDoCodigoDeBarras() throws Throwable {
		sql("INSERT INTO TGFPRO (CODPROD, CODVOL, ATIVO) VALUES (700, 'UN', 'S')", "INSERT INTO TGFBAR (CODBARRA, CODPROD) VALUES ('789700', 700)",
				"INSERT INTO TGFTPV (CODTIPVENDA, DHALTER) VALUES (10, TIMESTAMP '2026-01-01 00:00:00')", "INSERT INTO TGFTOP (CODTIPOPER, DHALTER, TIPMOV) VALUES (910, TIMESTAMP '2026-01-01 00:00:00', 'V')",
				"INSERT INTO TSIEMP (CODEMP) VALUES (1)", "INSERT INTO TGFEMP (CODEMP) VALUES (1)", "INSERT INTO TGFPAR (CODPARC) VALUES (5)");
		String item = "<requestBody><params NUCKC='%s' NUNOTA='0' NULAYOUT='1' CODBARRA='789700' QUANTIDADE='2' peso='0'><records><CabecalhoNota><CODEMP>1</CODEMP>"
				+ "<CODTIPOPER>910</CODTIPOPER><CODTIPVENDA>10</CODTIPVENDA><CODPARC>5</CODPARC></CabecalhoNota></records></params></requestBody>";
		assertEquals("1", call("CheckoutProdutoSP.incluirItem", String.format(item, "0")).getChild("row").getAttributeValue("SEQCKI"));
		assertEquals("2", call("CheckoutProdutoSP.incluirItem", String.format(item, "1")).getChild("row").getAttributeValue("SEQCKI"));
		assertEquals(java.util.Arrays.asList("1:5:910"), column("SELECT NUCKC || ':' || CODPARC || ':' || CODTIPOPER FROM TGFCKC"));
		assertEquals(java.util.Arrays.asList("1:700:2", "2:700:2"), column("SELECT SEQCKI || ':' || CODPROD || ':' || QTDNEG FROM TGFCKI ORDER BY SEQCKI"));
	}

	@Test
	public void exportarArquivoPoeOXmlDaNotaNaSessao() throws Throwable {
		sql("INSERT INTO TGFNFE (NUNOTA, CHAVENFE, XML) VALUES (300, '3526', '<CFe><infCFe Id=\"CFe3526\"/></CFe>')");
		// The service is dispatched directly so that its ServiceContext, and with it the HTTP
		// session, is at hand.
		br.com.meldaria.ws.ServiceContext ctx = br.com.meldaria.ws.ServiceDispatcher.dispatch("CheckoutProdutoSP.exportarArquivo",
				com.meldaria.util.XMLUtils.stringToElement("<requestBody><param nuNota='300' chaveSessaoArquivo='cfe'/></requestBody>"));
		// The attribute name comes from chaveSessaoArquivo. It holds a SessionFile whose bytes are
		// the note's stored XML in UTF-8.
		com.meldaria.util.SessionFile arquivo = (com.meldaria.util.SessionFile) ctx.getHttpRequest().getSession().getAttribute("cfe");
		assertEquals("<CFe><infCFe Id=\"CFe3526\"/></CFe>", new String(arquivo.getData(), "UTF-8"));
	}
}

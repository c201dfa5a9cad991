/*
 * Each test seeds only the rows a CACSP service reads, invokes the service through call or
 * failure, then checks the reply elements or reads the written rows back with column. The later
 * tests cover linking and duplicating notes, PIS/COFINS recalculation, pending flags,
 * apportionment checks, raw-material grids, closing a PDV sale, removing and splitting items, and
 * sheet drawings.
 */
package br.com.meldaria.mgecomercial.model.centrais.cac;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import br.com.meldaria.ws.HostTestSupport;

import org.jdom.Element;
import org.junit.Test;

/** CACSP from the host's start: a note's totals, its taxes' summary, its movement and its warnings. */
public class CACSPJobsTest extends HostTestSupport {

	/**
	 * Items are grouped by USOPROD. The test expects servico 50 from the S item and materiaprima
	 * 25, which is the M item's 30 less its 5 discount; the R item counts toward neither.
	 */
	@Test
	public void totaisEImpostosDaNotaSaemDosSeusItens() throws Throwable {
		sql("INSERT INTO TGFCAB (NUNOTA, CODVEND, STATUSNOTA, TIPMOV) VALUES (100, 0, 'A', 'V')",
				"INSERT INTO TGFITE (NUNOTA, SEQUENCIA, USOPROD, VLRTOT, VLRDESC) VALUES (100, 1, 'R', 100, 10)",
				"INSERT INTO TGFITE (NUNOTA, SEQUENCIA, USOPROD, VLRTOT, VLRDESC) VALUES (100, 2, 'S', 50, 0)",
				"INSERT INTO TGFITE (NUNOTA, SEQUENCIA, USOPROD, VLRTOT, VLRDESC) VALUES (100, 3, 'M', 30, 5)",
				"INSERT INTO TGFIMP (CODIMP, DESCRICAO) VALUES (1, 'ICMS')",
				"INSERT INTO TGFDIN (NUNOTA, SEQUENCIA, CODIMP, ALIQUOTA, BASERED, VALOR) VALUES (100, 1, 1, 18, 90, 16.2)",
				"INSERT INTO TGFDIN (NUNOTA, SEQUENCIA, CODIMP, ALIQUOTA, BASERED, VALOR) VALUES (100, 3, 1, 18, 25, 4.5)");
		Element totais = call("CACSP.getTotaisItensNota", "<requestBody><nota nunota='100'/></requestBody>").getChild("totais");
		assertEquals("50", totais.getAttributeValue("servico"));
		assertEquals("25", totais.getAttributeValue("materiaprima"));

		// Both ICMS rows fold into one line: BASERED 90 + 25 = 115 and VALOR 16.2 + 4.5 = 20.7.
		// The checks use compareTo, so the scale of the reply does not matter.
		Element imposto = call("CACSP.getResumoImpostosNota", "<requestBody><parametros NUNOTA='100'/></requestBody>").getChild("impostos").getChild("imposto");
		assertEquals("ICMS", imposto.getChildText("IMPOSTO"));
		assertEquals(0, new java.math.BigDecimal("115").compareTo(new java.math.BigDecimal(imposto.getChildText("BASERED"))));
		assertEquals(0, new java.math.BigDecimal("20.7").compareTo(new java.math.BigDecimal(imposto.getChildText("VALOR"))));

		// TIPMOV V on note 100 gives ehVenda S.
		assertEquals("S", call("CACSP.getTipoMovimento", "<requestBody><param nuNota='100'/></requestBody>").getChild("tipMov").getChildText("ehVenda"));

		// Two TGFVAR rows link items 1 and 3 of note 100 to order 90.
		sql("INSERT INTO TGFCAB (NUNOTA, NUMNOTA, TIPMOV, DTNEG) VALUES (90, 55, 'P', TIMESTAMP '2024-03-01 00:00:00')",
				"INSERT INTO TGFVAR (NUNOTA, SEQUENCIA, NUNOTAORIG, SEQUENCIAORIG) VALUES (100, 1, 90, 1)", "INSERT INTO TGFVAR (NUNOTA, SEQUENCIA, NUNOTAORIG, SEQUENCIAORIG) VALUES (100, 3, 90, 2)");
		String ligados = org.jdom.output.XMLOutputter.class.newInstance().outputString(call("CACSP.getPedidosLigados", "<requestBody><params nuNota='100'/></requestBody>"));
		// Two items point to order 90, yet it must appear once: the first "<NUNOTA>90<" must also
		// be the last "<NUNOTA>". DTNEG comes back as dd/MM/yyyy.
		assertTrue(ligados, ligados.indexOf("<NUNOTA>90<") == ligados.lastIndexOf("<NUNOTA>") && ligados.contains("<DTNEG>01/03/2024<"));
	}

	/**
	 * Both notes have vendor 0; note 100 is A and note 101 is L. No warning appears until the
	 * TSIPAR flag is set. After that only note 100 gets one, and its text starts with the
	 * parameter's name.
	 */
	@Test
	public void avisaDoVendedorZeradoSoComOParametroLigado() throws Throwable {
		sql("INSERT INTO TGFCAB (NUNOTA, CODVEND, STATUSNOTA) VALUES (100, 0, 'A')", "INSERT INTO TGFCAB (NUNOTA, CODVEND, STATUSNOTA) VALUES (101, 0, 'L')");
		assertNull(call("CACSP.getAvisoCreditoDebito", "<requestBody><param nuNota='100'/></requestBody>").getChild("avisos"));
		sql("INSERT INTO TSIPAR (CHAVE, CODUSU, TIPO, LOGICO) VALUES ('mge.core.ignorar.vendedor.duplicar.faturar.doc.portais', 0, 'L', 'S')");
		String aviso = call("CACSP.getAvisoCreditoDebito", "<requestBody><param nuNota='100'/></requestBody>").getChild("avisos").getChildText("aviso");
		assertTrue(aviso, aviso.startsWith("O parâmetro: \"IGNORAVENDCOMP"));
		assertNull(call("CACSP.getAvisoCreditoDebito", "<requestBody><param nuNota='101'/></requestBody>").getChild("avisos"));
	}

	/**
	 * Order 90 has 5 pending units of product 7 and note 100 asks for 8. The link records all 5 in
	 * TGFVAR, and the message reports the 8 − 5 = 3 still missing, in the unit UN.
	 */
	@Test
	public void ligarPedidoNotaAtendeOPedidoPendenteEAvisaOQueFalta() throws Throwable {
		sql("INSERT INTO TGFPRO (CODPROD, DESCRPROD, CODVOL) VALUES (7, 'PARAFUSO', 'UN')",
				"INSERT INTO TGFCAB (NUNOTA, TIPMOV, CODPARC, STATUSNOTA, DTNEG) VALUES (90, 'P', 3, 'L', TIMESTAMP '2024-03-01 00:00:00')",
				"INSERT INTO TGFITE (NUNOTA, SEQUENCIA, CODEMP, CODPROD, CODLOCALORIG, QTDNEG, QTDENTREGUE, PENDENTE) VALUES (90, 1, 1, 7, 10, 5, 0, 'S')",
				"INSERT INTO TGFCAB (NUNOTA, TIPMOV, CODPARC, STATUSNOTA) VALUES (100, 'V', 3, 'A')",
				"INSERT INTO TGFITE (NUNOTA, SEQUENCIA, CODEMP, CODPROD, CODLOCALORIG, QTDNEG) VALUES (100, 1, 1, 7, 10, 8)");
		Element mensagens = call("CACSP.ligarPedidoNota", "<requestBody><params nuNota='100' tipMov='V' codParc='3'/></requestBody>").getChild("mensagens");
		assertEquals("Produto: \"7 - PARAFUSO\" falta ligar 3.0 UN.", mensagens.getChildText("msg"));
		assertEquals(java.util.Arrays.asList("90:1:5"), column("SELECT NUNOTAORIG || ':' || SEQUENCIAORIG || ':' || QTDATENDIDA FROM TGFVAR WHERE NUNOTA = 100"));
	}

	@Test
	public void duplicarNotaGravaANovaNotaComOsSeusItens() throws Throwable {
		sql("INSERT INTO TGFTOP (CODTIPOPER, DHALTER, TIPMOV, ATUALEST, ATUALESTTERC, BASENUMERACAO) VALUES (700, TIMESTAMP '2024-01-01 00:00:00', 'P', 'N', 'N', 'N')",
				"INSERT INTO TGFPAR (CODPARC, CLIENTE) VALUES (3, 'S')", "INSERT INTO TGFPRO (CODPROD, CODVOL) VALUES (7, 'UN')",
				"INSERT INTO TGFCAB (NUNOTA, CODEMP, CODPARC, CODTIPOPER, TIPMOV, STATUSNOTA, CODTIPVENDA) VALUES (100, 1, 3, 700, 'P', 'L', 0)",
				"INSERT INTO TGFITE (NUNOTA, SEQUENCIA, CODPROD, QTDNEG, USOPROD) VALUES (100, 1, 7, 2, 'R')", "INSERT INTO TGFITE (NUNOTA, SEQUENCIA, CODPROD, QTDNEG, USOPROD) VALUES (100, 2, 7, 3, 'R')");
		// Registers each of these four TSIPAR flags as false before duplicating.
		for (String chave : new String[] { "com.central.limpar.ordem.carga.duplicacao", "com.copia.rateio.faturamento.devolucao", "com.considera.validade.recalc.preco", "com.duplicar.serie.produto" }) {
			sql("INSERT INTO TSIPAR (CHAVE, CODUSU, TIPO, LOGICO) VALUES ('" + chave + "', 0, 'L', 'N')");
		}
		// The new note gets number 101 and is A, even though the source is L. It repeats both
		// items with their sequences and quantities.
		Element nota = call("CACSP.duplicarNota", "<requestBody><notas top='700' duplicarTodosItens='true'><nota NUNOTA='100'/></notas></requestBody>").getChild("notas").getChild("nota");
		assertEquals("101", nota.getAttributeValue("nuNota"));
		assertEquals(java.util.Arrays.asList("A"), column("SELECT STATUSNOTA FROM TGFCAB WHERE NUNOTA = 101"));
		assertEquals(java.util.Arrays.asList("1:2", "2:3"), column("SELECT SEQUENCIA || ':' || QTDNEG FROM TGFITE WHERE NUNOTA = 101 ORDER BY SEQUENCIA"));
	}

	/**
	 * Note 100 has an approved NF-e and note 101 is already accounted. With isRecalculaPisCofins
	 * false, the call fails with "cancelado". With true, note 100 is listed as recalculated and
	 * note 101 appears under erroPorDoc.
	 */
	@Test
	public void recalculoPisCofinsPedeConfirmacaoDaNFeAprovadaERecusaANotaContabilizada() throws Throwable {
		sql("INSERT INTO TGFCAB (NUNOTA, STATUSNFE, CONTABILIZADO) VALUES (100, 'A', 'N')", "INSERT INTO TGFCAB (NUNOTA, CONTABILIZADO) VALUES (101, 'S')");
		String notas = "<notasRecalcular><notas>100</notas><notas>101</notas><isRecalculaPisCofins>%s</isRecalculaPisCofins><telaRequisicao>CAC</telaRequisicao></notasRecalcular>";
		assertTrue(failure("CACSP.recalcularPisCofins", "<requestBody>" + String.format(notas, "false") + "</requestBody>").contains("cancelado"));
		Element resumo = call("CACSP.recalcularPisCofins", "<requestBody>" + String.format(notas, "true") + "</requestBody>").getChild("resumo");
		assertEquals("100", resumo.getChild("docRecalculadoElem").getChild("nota").getAttributeValue("nuNota"));
		assertTrue(resumo.getChild("erroPorDoc").getChild("erro").getAttributeValue("msgErro").contains("101 j"));
	}

	/**
	 * The TSIPAR list holds 999 only, so TOP 700 is not in it. Note 100's transfer has status R
	 * and note 101's has P. Note 101 fails with "confirmada" and stays S, while note 100 and its
	 * item become N.
	 */
	@Test
	public void pedidoComTransferenciaReprovadaDeixaDeFicarPendente() throws Throwable {
		sql("INSERT INTO TSIPAR (CHAVE, CODUSU, TIPO, TEXTO) VALUES ('tops.que.nao.podem.alterar.campo.pendente', 0, 'T', '999')",
				"INSERT INTO TGFCAB (NUNOTA, STATUSNOTA, PENDENTE, CODTIPOPER) VALUES (100, 'A', 'S', 700)", "INSERT INTO TGFITE (NUNOTA, SEQUENCIA, PENDENTE) VALUES (100, 1, 'S')",
				"INSERT INTO TGMTRA (NUMTRANSF, NUNOTA, TIPO, SINAL, STATUS) VALUES (1, 100, 'T', 1, 'R')",
				"INSERT INTO TGFCAB (NUNOTA, STATUSNOTA, PENDENTE, CODTIPOPER) VALUES (101, 'A', 'S', 700)", "INSERT INTO TGMTRA (NUMTRANSF, NUNOTA, TIPO, SINAL, STATUS) VALUES (2, 101, 'T', 1, 'P')");
		assertTrue(failure("CACSP.marcarPedidosComoNaoPendentes", "<requestBody><nuNotas><nuNota>101</nuNota></nuNotas></requestBody>").contains("confirmada"));
		call("CACSP.marcarPedidosComoNaoPendentes", "<requestBody><nuNotas><nuNota>100</nuNota></nuNotas></requestBody>");
		assertEquals(java.util.Arrays.asList("100N", "101S"), column("SELECT NUNOTA || PENDENTE FROM TGFCAB ORDER BY NUNOTA"));
		assertEquals(java.util.Arrays.asList("N"), column("SELECT PENDENTE FROM TGFITE"));
	}

	/**
	 * An origin-E TGFRAT row for number 5 gives temRatSemRav S. Once TGFRAV has a matching row,
	 * the answer turns to N.
	 */
	@Test
	public void rateioSemRavSoQuandoNenhumRavDoFinanceiro() throws Throwable {
		sql("INSERT INTO TGFRAT (ORIGEM, NUFIN, CODCENCUS) VALUES ('E', 5, 10)");
		assertEquals("S", call("CACSP.obterRatSemRav", "<requestBody><param nuNota='5'/></requestBody>").getChild("temRatSemRavElem").getAttributeValue("temRatSemRav"));
		sql("INSERT INTO TGFRAV (ORIGEM, NUFIN) VALUES ('E', 5)");
		assertEquals("N", call("CACSP.obterRatSemRav", "<requestBody><param nuNota='5'/></requestBody>").getChild("temRatSemRavElem").getAttributeValue("temRatSemRav"));
	}

	/**
	 * Of the two raw materials in variation 1, only 801, whose APRESFORM is S, comes back. Its
	 * disponivel is ESTOQUE 10 minus RESERVADO 12 = −2, and its location name is taken from TGFLOC
	 * 20.
	 */
	@Test
	public void materiasPrimasDaVariacaoComProdutoLocalEEstoque() throws Throwable {
		sql("INSERT INTO TGFFCP (CODPROD, VARIACAO, CODLOCAL, CONTROLE) VALUES (800, 1, 10, ' ')", "INSERT INTO TGFEMP (CODEMP) VALUES (1)", "INSERT INTO TGFLOC (CODLOCAL, DESCRLOCAL) VALUES (20, 'ALMOX')",
				"INSERT INTO TGFICP (CODPROD, CODLOCAL, CONTROLE, VARIACAO, CODMATPRIMA, CODLOCALMP, QTDMISTURA) VALUES (800, 10, ' ', 1, 801, 20, 0.25)",
				"INSERT INTO TGFICP (CODPROD, CODLOCAL, CONTROLE, VARIACAO, CODMATPRIMA, CODLOCALMP, QTDMISTURA) VALUES (800, 10, ' ', 1, 802, 20, 1)",
				"INSERT INTO TGFPRO (CODPROD, DESCRPROD, APRESFORM, USALOCAL, TIPCONTEST) VALUES (801, 'FARINHA', 'S', 'N', 'N')", "INSERT INTO TGFPRO (CODPROD, APRESFORM) VALUES (802, 'N')",
				"INSERT INTO TGFEST (CODEMP, CODPROD, CODLOCAL, CONTROLE, CODPARC, TIPO, ESTOQUE, RESERVADO) VALUES (1, 801, 20, ' ', 0, 'P', 10, 12)");
		Element mps = call("CACSP.montaGradeMpPopUpVariacao", "<requestBody><params CODPROD='800' VARICAO='1' CODLOCAL='10' QTD='40' CONTROLE=' ' CODEMP='1'/></requestBody>").getChild("MatriasPrimas");
		assertEquals(1, mps.getChildren().size());
		Element mp = mps.getChild("MP");
		assertEquals("FARINHA", mp.getAttributeValue("desctMatPrima"));
		assertEquals("ALMOX", mp.getAttributeValue("descrLocalMP"));
		assertEquals("-2", mp.getAttributeValue("disponivel"));
	}

	/**
	 * User 0 is tied to equipment 3, whose type is ECF. Closing note 300 under TOP 960 returns the
	 * refusal text and leaves STATUSCFE at N.
	 */
	@Test
	public void finalizarPdvDaCfeRecusaOEquipamentoEcfDoUsuario() throws Throwable {
		sql("INSERT INTO TGFTOP (CODTIPOPER, DHALTER, TIPMOV, CODMODDOC) VALUES (960, TIMESTAMP '2026-01-01 00:00:00', 'V', 59)",
				"INSERT INTO TGFCAB (NUNOTA, CODTIPOPER, DHTIPOPER, STATUSNOTA) VALUES (300, 960, TIMESTAMP '2026-01-01 00:00:00', 'A')",
				"INSERT INTO TGFEQF (CODEQUIP, TIPOEQUIP) VALUES (3, 'ECF')", "INSERT INTO TSIUSU (CODUSU, CODEQUIP) VALUES (0, 3)");
		Element resposta = call("CACSP.finalizarPdv", "<requestBody><nota NUNOTA='300' NUCKC='0' TIPREC='G'/></requestBody>");
		assertEquals("Tipo de equipamento vinculado não é aceito para essa transação", resposta.getChildText("msgRetorno"));
		assertEquals(java.util.Arrays.asList("N"), column("SELECT STATUSCFE FROM TGFCAB"));
	}

	/**
	 * Item 2 is removed. After a TGFIIN row is added for note 100, removing item 1 fails with
	 * "cancelado" and the item stays.
	 */
	@Test
	public void excluirItemNotaRemoveOItemSoSemOrdemDeProducao() throws Throwable {
		sql("INSERT INTO TGFCAB (NUNOTA, STATUSNOTA) VALUES (100, 'A')", "INSERT INTO TGFITE (NUNOTA, SEQUENCIA) VALUES (100, 1)", "INSERT INTO TGFITE (NUNOTA, SEQUENCIA) VALUES (100, 2)");
		call("CACSP.excluirItemNota", "<requestBody><nota><itens><item><NUNOTA>100</NUNOTA><SEQUENCIA>2</SEQUENCIA></item></itens></nota></requestBody>");
		assertEquals(java.util.Arrays.asList("1"), column("SELECT SEQUENCIA FROM TGFITE WHERE NUNOTA = 100"));
		sql("INSERT INTO TGFIIN (NUNOTA) VALUES (100)");
		assertTrue(failure("CACSP.excluirItemNota", "<requestBody><nota><itens><item><NUNOTA>100</NUNOTA><SEQUENCIA>1</SEQUENCIA></item></itens></nota></requestBody>").contains("cancelado"));
		assertEquals(java.util.Arrays.asList("1"), column("SELECT SEQUENCIA FROM TGFITE WHERE NUNOTA = 100"));
	}

	/**
	 * Splits the 10 units of item 1 into lots L1 of 4 and L2 of 6. This gives sequences 1 and 2,
	 * each with its lot as CONTROLE.
	 */
	@Test
	public void desmembrarItemRepartePisEDadosDeImportacaoPelosLotes() throws Throwable {
		sql("INSERT INTO TGFTOP (CODTIPOPER, DHALTER, TIPMOV, ATUALEST, CALCICMS) VALUES (500, TIMESTAMP '2024-01-01 00:00:00', 'C', 'E', 'D')", "INSERT INTO TGFPRO (CODPROD, CODVOL) VALUES (7, 'UN')",
				"INSERT INTO TGFCAB (NUNOTA, CODEMP, CODTIPOPER, DHTIPOPER, TIPMOV, STATUSNOTA) VALUES (200, 1, 500, TIMESTAMP '2024-01-01 00:00:00', 'C', 'A')",
				"INSERT INTO TGFITE (NUNOTA, SEQUENCIA, CODEMP, CODPROD, CODLOCALORIG, CODVOL, QTDNEG, VLRUNIT, VLRTOT) VALUES (200, 1, 1, 7, 10, 'UN', 10, 5, 50)",
				"INSERT INTO TGFDIN (NUNOTA, SEQUENCIA, CODIMP, CODINC, BASE, VALOR, VLRCRED, DIGITADO) VALUES (200, 1, 6, 0, 50, 0.83, 0.83, 'S')",
				"INSERT INTO TGFIII (NUNOTA, SEQUENCIA, BASEIMPOSTO) VALUES (200, 1, 100)", "INSERT INTO TGFIDI (NUNOTA, SEQUENCIA, SEQDI, VLRPISIMP) VALUES (200, 1, 1, 100)",
				"INSERT INTO TGFIAD (NUNOTA, SEQUENCIA, SEQDI, SEQAD, VLRDESC) VALUES (200, 1, 1, 1, 8)");
		call("CACSP.desmembrarItem", "<requestBody><ITEM NUNOTA='200' SEQUENCIA='1'><LOTES><LOTE QTDNEG='4'>L1</LOTE><LOTE QTDNEG='6'>L2</LOTE></LOTES></ITEM></requestBody>");
		assertEquals(java.util.Arrays.asList("1:L1:4", "2:L2:6"), column("SELECT SEQUENCIA || ':' || CONTROLE || ':' || QTDNEG FROM TGFITE ORDER BY SEQUENCIA"));
		// The parts 0.33 and 0.50 add up to the original 0.83; for the first lot, 0.83 × 4/10 =
		// 0.332 rounds to 0.33. CODINC stays 0.
		assertEquals(java.util.Arrays.asList("1:0:0.33", "2:0:0.50"), column("SELECT SEQUENCIA || ':' || CODINC || ':' || VALOR FROM TGFDIN ORDER BY SEQUENCIA"));
		// Import base, PIS and discount follow the 4:6 split: 100 becomes 40 and 60, and 8 becomes
		// 3.20 and 4.80.
		assertEquals(java.util.Arrays.asList("1:40.00:40.00:3.20", "2:60.00:60.00:4.80"), column("SELECT III.SEQUENCIA || ':' || BASEIMPOSTO || ':' || VLRPISIMP || ':' || VLRDESC"
				+ " FROM TGFIII III JOIN TGFIDI IDI ON IDI.NUNOTA = III.NUNOTA AND IDI.SEQUENCIA = III.SEQUENCIA JOIN TGFIAD IAD ON IAD.NUNOTA = III.NUNOTA AND IAD.SEQUENCIA = III.SEQUENCIA ORDER BY 1"));
	}

	/**
	 * Product 7 has 2 quantity decimals and PESOLIQ 7.85. The first call has no SEQUENCIA, so it
	 * creates item 1 with two faces and QTDNEG 11.79. The second passes SEQUENCIA 1 with only the
	 * 200 face, so the same item is rewritten with QTDNEG 4.71, its drawing has TIPO C, and one
	 * face is left in TGFFCH.
	 */
	@Test
	public void incluirAlterarDesenhoChapasGravaOItemODesenhoESuasFaces() throws Throwable {
		sql("INSERT INTO TGFPRO (CODPROD, DECQTD, PESOLIQ) VALUES (7, 2, 7.85)", "INSERT INTO TGFCAB (NUNOTA, STATUSNOTA) VALUES (300, 'A')");
		// The first %s takes an optional SEQUENCIA attribute and the second takes any faces after
		// the first.
		String desenho = "<requestBody><params NUNOTA='300' %s CODPROD='7' TIPO='C' QTD='3' COMPRIMENTO='1000'><facesChapas><face CODFACE='1' LARGURA='200'/>%s</facesChapas></params></requestBody>";
		assertEquals("1", call("CACSP.incluirAlterarDesenhoChapas", String.format(desenho, "", "<face CODFACE='2' LARGURA='300'/>")).getChildText("sequencia"));
		assertEquals(java.util.Arrays.asList("11.79"), column("SELECT QTDNEG FROM TGFITE WHERE NUNOTA = 300"));
		call("CACSP.incluirAlterarDesenhoChapas", String.format(desenho, "SEQUENCIA='1'", ""));
		assertEquals(java.util.Arrays.asList("1:4.71:C:1"), column("SELECT ITE.SEQUENCIA || ':' || QTDNEG || ':' || TIPO || ':' || (SELECT COUNT(*) FROM TGFFCH F WHERE F.NUNOTA = 300)"
				+ " FROM TGFITE ITE JOIN TGFDCH DCH ON DCH.NUNOTA = ITE.NUNOTA AND DCH.SEQUENCIA = ITE.SEQUENCIA"));
	}
}

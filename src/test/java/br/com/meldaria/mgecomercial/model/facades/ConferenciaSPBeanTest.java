/*
 * Exercises the order conference: releasing a note, opening a conference header, and recording
 * items read by barcode. Per-TOP settings in TGFCFC decide the counting mode, barcode sequences,
 * scale weights and composite codes. Each test seeds orders through pedidos with a counting mode,
 * then opens conference 1 on note 100 before sending any item. Calls share state only through the
 * database: the header stores NUCONFATUAL on the note, and items land in TGFCOI2.
 */
package br.com.meldaria.mgecomercial.model.facades;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import br.com.meldaria.ws.HostTestSupport;

import java.util.Arrays;

import org.jdom.Element;
import org.junit.Test;

/** ConferenciaSP from the host's start. */
public class ConferenciaSPBeanTest extends HostTestSupport {

	/** Order 100 (TOP 700, conferred before confirmation, cumulative counting) of product 10 (barcode 7890001); order 101 of TOP 701, which has no conference. */
	private void pedidos(String tipoContagem) throws Exception {
		// TOP 701 gets no TGFCFC row, which is what later makes note 101 fail. Only the counting
		// mode of TOP 700 varies between tests.
		sql("INSERT INTO TGFTOP (CODTIPOPER, DHALTER, TIPMOV) VALUES (700, TIMESTAMP '2024-01-01 00:00:00', 'P')",
				"INSERT INTO TGFTOP (CODTIPOPER, DHALTER, TIPMOV) VALUES (701, TIMESTAMP '2024-01-01 00:00:00', 'P')",
				"INSERT INTO TGFCFC (CODTIPOPER, MOMENTOCONFERENCIA, MULTENTREGAS, TIPOCONTAGEM, FORMACAOVOLUMES, PRODUTOSFORAPED, EXIGEIDENTIFPROD, OBTERQTDBALANCA) VALUES (700, 'C', 'N', '" + tipoContagem + "', 'N', 'N', 'N', 'N')",
				"INSERT INTO TGFPAR (CODPARC, NOMEPARC) VALUES (5, 'CLIENTE')",
				"INSERT INTO TGFPRO (CODPROD, DESCRPROD, CODVOL, TIPCONTEST, EXCLUIRCONF, TIPOCONTAGEM) VALUES (10, 'PARAFUSO', 'UN', 'N', 'N', 'D')",
				"INSERT INTO TGFBAR (CODBARRA, CODPROD) VALUES ('7890001', 10)",
				"INSERT INTO TGFCAB (NUNOTA, CODPARC, CODTIPOPER, DHTIPOPER, TIPMOV, STATUSNOTA, DTNEG) VALUES (100, 5, 700, TIMESTAMP '2024-01-01 00:00:00', 'P', 'A', TIMESTAMP '2024-05-02 00:00:00')",
				"INSERT INTO TGFITE (NUNOTA, SEQUENCIA, CODPROD, CODVOL, QTDNEG, PENDENTE) VALUES (100, 1, 10, 'UN', 5, 'S')",
				"INSERT INTO TGFCAB (NUNOTA, CODPARC, CODTIPOPER, DHTIPOPER, TIPMOV, STATUSNOTA) VALUES (101, 5, 701, TIMESTAMP '2024-01-01 00:00:00', 'P', 'A')");
	}

	/**
	 * Reads barcode 7890001 (product 10) with quantity 2 into conference 1 of note 100. The tests
	 * send it twice to see how repeats combine.
	 */
	private static final String ITEM = "<requestBody><params numConf='1' nuNota='100' codBarra='7890001' qtdConf='2'/></requestBody>";

	@Test
	public void aNotaLiberadaEhConferidaPeloCodigoDeBarras() throws Throwable {
		pedidos("C");
		// Releasing sets LIBCONF to 'S' and reports one note processed.
		assertEquals("1", call("ConferenciaSP.liberarParaConferencia", "<requestBody><notas><nota>100</nota></notas></requestBody>").getAttributeValue("qtdNotasProcessadas"));
		assertEquals(Arrays.asList("S"), column("SELECT LIBCONF FROM TGFCAB WHERE NUNOTA = 100"));

		Element cabecalho = call("ConferenciaSP.salvarCabecalhoConferencia", "<requestBody><params nuNota='100'/></requestBody>");
		assertEquals("1", cabecalho.getAttributeValue("numConf"));
		assertEquals("5 - CLIENTE", cabecalho.getChildText("parceiro"));
		// The header takes number 1, points note 100 at it and opens it with status 'A'.
		assertEquals(Arrays.asList("1:A:100"), column("SELECT C.NUCONFATUAL || ':' || F.STATUS || ':' || F.NUNOTAORIG FROM TGFCAB C JOIN TGFCON2 F ON F.NUCONF = C.NUCONFATUAL"));

		assertEquals("10", call("ConferenciaSP.salvarItemConferido", ITEM).getAttributeValue("codProd"));
		call("ConferenciaSP.salvarItemConferido", ITEM);
		// Cumulative mode 'C' adds the two reads of 2 into one item of 4, in product 10's unit.
		assertEquals(Arrays.asList("1:10:UN:4"), column("SELECT SEQCONF || ':' || CODPROD || ':' || CODVOL || ':' || CAST(QTDCONF AS INT) FROM TGFCOI2 WHERE NUCONF = 1"));
		// An unknown barcode fails with a message that quotes it.
		assertEquals("Não foi encontrado produto com o código de barras: 999", failure("ConferenciaSP.salvarItemConferido", "<requestBody><params numConf='1' nuNota='100' codBarra='999' qtdConf='1'/></requestBody>"));
	}

	@Test
	public void aConferenciaPedeAConfiguracaoDaTopEANotaNaoConfirmada() throws Throwable {
		pedidos("P");
		// Note 101's TOP has no conference row, so both release and header are refused.
		assertEquals("Não é possível liberar a nota 101 para conferência, pois a TOP 701 não utiliza conferência.", failure("ConferenciaSP.liberarParaConferencia", "<requestBody><notas><nota>101</nota></notas></requestBody>"));
		assertEquals("Não foi encontrado a configuração de conferência para o documento selecionado.", failure("ConferenciaSP.salvarCabecalhoConferencia", "<requestBody><params nuNota='101'/></requestBody>"));
		sql("UPDATE TGFCAB SET STATUSNOTA = 'L' WHERE NUNOTA = 100");
		// After note 100 is confirmed (status 'L'), it can no longer be released.
		assertTrue(failure("ConferenciaSP.liberarParaConferencia", "<requestBody><notas><nota>100</nota></notas></requestBody>").contains("ela já está confirmada"));

		// per-piece counting: a barcode read again is only replaced when the client says so
		call("ConferenciaSP.salvarCabecalhoConferencia", "<requestBody><params nuNota='100'/></requestBody>");
		call("ConferenciaSP.salvarItemConferido", ITEM);
		// In mode 'P' a repeated read is not added. The answer flags the product as already
		// present.
		assertEquals("true", call("ConferenciaSP.salvarItemConferido", ITEM).getAttributeValue("jaExisteProduto"));
		call("ConferenciaSP.salvarItemConferido", "<requestBody><params numConf='1' nuNota='100' codBarra='7890001' qtdConf='3' substituirProduto='true'/></requestBody>");
		// With substituirProduto the 2 is replaced by 3 rather than added to.
		assertEquals(Arrays.asList("3"), column("SELECT CAST(QTDCONF AS INT) FROM TGFCOI2"));
	}

	@Test
	public void sequenciaDoCodigoDeBarrasPesoDaBalancaECodigoComposto() throws Throwable {
		pedidos("C");
		// Enables barcode sequences split at '#' and the 'B' scale option, and makes KG a weighed
		// unit. It also registers a composite-code procedure. For a code starting with 01, that
		// procedure returns the seven digits after it as barcode and the rest as lot.
		sql("UPDATE TGFCFC SET USASEQCODBAR = 'S', SEPSEQCODBAR = '#', OBTERQTDBALANCA = 'B'", "INSERT INTO TGFVOL (CODVOL, UTILICONFPESO) VALUES ('KG', 'S')",
				"INSERT INTO TGFPRO (CODPROD, DESCRPROD, CODVOL, TIPCONTEST, CODBARCOMP) VALUES (11, 'QUEIJO', 'KG', 'N', 'N'), (12, 'VINHO', 'UN', 'N', 'S')", "INSERT INTO TGFBAR (CODBARRA, CODPROD) VALUES ('7890002', 11), ('7890003', 12)",
				"INSERT INTO TSIPAR (CHAVE, CODUSU, TIPO, TEXTO) VALUES ('mgecom.nome.procedure.para.tratar.codigo.barras.composto', 0, 'T', 'STP_CODBARCOMP')",
				"INSERT INTO TSIPAR (CHAVE, CODUSU, TIPO, LOGICO) VALUES ('com.permite.composicao.conferencia.codigo.barra.entrada', 0, 'L', 'S')",
				"CREATE ALIAS STP_CODBARCOMP AS $$ String separa(java.math.BigDecimal id, String cod) { return cod.startsWith(\"01\") ? \"{'CODBARRA':'\" + cod.substring(2, 9) + \"','CONTROLE':'\" + cod.substring(9) + \"'}\" : null; } $$");
		call("ConferenciaSP.salvarCabecalhoConferencia", "<requestBody><params nuNota='100'/></requestBody>");
		String sequencia = "<requestBody><params numConf='1' nuNota='100' codBarra='7890001#7' qtdConf='1'/></requestBody>";
		call("ConferenciaSP.salvarItemConferido", sequencia);
		// Sequence 7 of barcode 7890001 is refused the second time, naming the blank lot.
		assertEquals("A sequencia \"7\" já foi conferida para o lote \" \".", failure("ConferenciaSP.salvarItemConferido", sequencia));
		// The first read is kept in TGFSLT with its full code, including the separator.
		assertEquals(Arrays.asList("1:1:7:7890001#7"), column("SELECT NUCONF || ':' || SEQCONF || ':' || IDENTIFICADOR || ':' || CODBARRA FROM TGFSLT"));

		String peso = "<requestBody><params numConf='1' nuNota='100' codBarra='7890002' pesoLiquido='2.5' pesoBruto='2.7'/></requestBody>";
		call("ConferenciaSP.salvarItemConferido", peso);
		call("ConferenciaSP.salvarItemConferido", peso);
		// Each weighed read of cheese makes its own weight record, codes 1 and 2. Both belong to
		// item 2 with net weight 2.5.
		assertEquals(Arrays.asList("1:2:2.5", "2:2:2.5"), column("SELECT CODPCON || ':' || SEQCONF || ':' || PESOLIQUIDO FROM TGFPCON ORDER BY 1"));
		// Printing a label for weight code 0 is cancelled; with the existing code 2 it goes
		// through.
		assertTrue(failure("ConferenciaSP.imprimirEtiquetaPeso", "<requestBody><params codPesoConf='0' numConf='1' seqConf='2'/></requestBody>").startsWith("Serviço cancelado"));
		call("ConferenciaSP.imprimirEtiquetaPeso", "<requestBody><params codPesoConf='2' numConf='1' seqConf='2'/></requestBody>");

		// 017890003L7 splits into barcode 7890003 and lot L7. The composite code is stored in
		// TGFCBC against item 3 of conference 1.
		assertEquals("L7", call("ConferenciaSP.salvarItemConferido", "<requestBody><params numConf='1' nuNota='100' codBarra='017890003L7' qtdConf='1'/></requestBody>").getAttributeValue("controle"));
		assertEquals(Arrays.asList("017890003L7:1:3"), column("SELECT CODBARCOMP || ':' || NUCONF2 || ':' || SEQCONF2 FROM TGFCBC"));
	}

	@Test
	public void codigoCompostoSemControleConfereSemLote() throws Throwable {
		pedidos("C");
		sql("INSERT INTO TSIPAR (CHAVE, CODUSU, TIPO, TEXTO) VALUES ('mgecom.nome.procedure.para.tratar.codigo.barras.composto', 0, 'T', 'STP_CODBARCOMP')",
				"CREATE ALIAS STP_CODBARCOMP AS $$ String separa(java.math.BigDecimal id, String cod) { return \"{'CODBARRA':'\" + cod.substring(2) + \"'}\"; } $$");
		call("ConferenciaSP.salvarCabecalhoConferencia", "<requestBody><params nuNota='100'/></requestBody>");
		// This procedure returns only CODBARRA, so the item is recorded with the blank lot ' '.
		assertEquals(" ", call("ConferenciaSP.salvarItemConferido", "<requestBody><params numConf='1' nuNota='100' codBarra='017890001' qtdConf='1'/></requestBody>").getAttributeValue("controle"));
	}
}

/*
 * Exercises the SelecaoDocumentoSP service calls through the inherited host support. Each test
 * seeds tables with SQL, sends an XML request body by service name, then checks the reply element
 * or reads table columns back as strings. The shared pedido helper builds order note 100, whose
 * three items have 6, 0 and 8 units still to deliver. Its two flags set the company's and
 * operation type's WMS settings. Failure cases check the error text and that nothing was written.
 */
package br.com.meldaria.mgecomercial.model.facades;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import br.com.meldaria.ws.HostTestSupport;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.jdom.Element;
import org.junit.Test;

/** SelecaoDocumentoSP from the host's start. */
public class SelecaoDocumentoSPBeanTest extends HostTestSupport {

	/**
	 * Each item's QTDNEG minus QTDENTREGUE gives 10-4=6, 5-5=0 and 8-0=8, the pending figures the
	 * later asserts expect.
	 */
	private void pedido(String tipAtualWms, String utilizaWms) throws Exception {
		sql("INSERT INTO TGFEMP (CODEMP, UTILIZAWMS) VALUES (1, '" + utilizaWms + "')",
				"INSERT INTO TGFTOP (CODTIPOPER, DHALTER, TIPMOV, TIPATUALWMS) VALUES (10, TIMESTAMP '2020-01-01 00:00:00', 'P', '" + tipAtualWms + "')",
				"INSERT INTO TGFPRO (CODPROD) VALUES (7)",
				"INSERT INTO TGFCAB (NUNOTA, CODEMP, CODTIPOPER, DHTIPOPER, TIPMOV, STATUSNOTA) VALUES (100, 1, 10, TIMESTAMP '2020-01-01 00:00:00', 'P', 'L')",
				"INSERT INTO TGFITE (NUNOTA, SEQUENCIA, CODPROD, QTDNEG, QTDENTREGUE, QTDCONFERIDA) VALUES (100, 1, 7, 10, 4, 0)",
				"INSERT INTO TGFITE (NUNOTA, SEQUENCIA, CODPROD, QTDNEG, QTDENTREGUE, QTDCONFERIDA) VALUES (100, 2, 7, 5, 5, 0)",
				"INSERT INTO TGFITE (NUNOTA, SEQUENCIA, CODPROD, QTDNEG, QTDENTREGUE, QTDCONFERIDA) VALUES (100, 3, 7, 8, 0, 0)");
	}

	@Test
	public void cortarItensConfereOQueFaltaEntregarDosItensPedidos() throws Throwable {
		pedido("N", "S");
		// Only items 1 and 2 are listed, so item 3 keeps QTDCONFERIDA 0 despite its 8 pending,
		// while item 1 gets its 6.
		call("SelecaoDocumentoSP.cortarItens", "<requestBody><corte numeroNota='100'><itens><item>1</item><item>2</item></itens></corte></requestBody>");
		assertEquals(Arrays.asList("1:6", "2:0", "3:0"), column("SELECT SEQUENCIA || ':' || CAST(QTDCONFERIDA AS INT) FROM TGFITE ORDER BY SEQUENCIA"));
	}

	@Test
	public void cortarItensDeNotaNoWmsFalhaSemGravar() throws Throwable {
		// Flag B on a company that uses WMS must make the call refuse the note; the sum proves no
		// item changed.
		pedido("B", "S");
		assertTrue(failure("SelecaoDocumentoSP.cortarItens", "<requestBody><corte numeroNota='100'/></requestBody>").contains("WMS"));
		assertEquals(Arrays.asList("0"), column("SELECT CAST(SUM(QTDCONFERIDA) AS INT) FROM TGFITE"));
	}

	@Test
	public void aprovarFaturamentoSemConferenciaRegistraAConferenciaUmaVez() throws Throwable {
		pedido("N", "N");
		call("SelecaoDocumentoSP.aprovarFaturamentoSemConferencia", "<requestBody><CABECALHO NUNOTA='100'/></requestBody>");
		assertEquals(Arrays.asList("S"), column("SELECT APROVADO FROM TGFCAB"));
		// One conference row is expected, numbered with the negated note number, -100.
		assertEquals(Arrays.asList("-100:1:100:B"), column("SELECT NUCONF || ':' || SEQUENCIA || ':' || CODBARRA || ':' || TIPOCONF FROM TGFCON"));
		// A repeat approval of the same note must fail with the already-approved message key.
		assertTrue(failure("SelecaoDocumentoSP.aprovarFaturamentoSemConferencia", "<requestBody><CABECALHO NUNOTA='100'/></requestBody>").contains("msgNotaJaAprovConferencia"));
	}

	@Test
	public void faturarGeraANotaComOQueFaltaEntregarDoPedido() throws Throwable {
		pedido("N", "N");
		// Adds target operation type 20 and turns both listed parameters off for user 0.
		sql("INSERT INTO TGFTOP (CODTIPOPER, DHALTER, TIPMOV) VALUES (20, TIMESTAMP '2020-01-01 00:00:00', 'V')",
				"INSERT INTO TSIPAR (CHAVE, CODUSU, TIPO, LOGICO) VALUES ('com.confirma.fat.est.deixando.pendente', 0, 'L', 'N'), ('com.usa.simulacao.formas.pagamento', 0, 'L', 'N')");
		assertEquals("101", call("SelecaoDocumentoSP.faturar", "<requestBody><notas codTipOper='20' tipoFaturamento='FaturamentoNormal'><notasComMoeda/><nota>100</nota></notas></requestBody>").getChild("notas").getChildText("nota"));
		// Item 2 has nothing pending, so note 101 gets two links: item 1 from item 1 with 6 units,
		// item 2 from item 3 with 8.
		assertEquals(Arrays.asList("101:1:1:6", "101:2:3:8"), column("SELECT NUNOTA || ':' || SEQUENCIA || ':' || SEQUENCIAORIG || ':' || CAST(QTDATENDIDA AS INT) FROM TGFVAR WHERE NUNOTAORIG = 100 ORDER BY SEQUENCIA"));
	}

	@Test
	public void getInfoCancelamentoSemNotaDevolveOsPadroes() throws Throwable {
		Element info = call("SelecaoDocumentoSP.getInfoCancelamento", "<requestBody><notas/></requestBody>");
		assertEquals("0:0:0:N", info.getAttributeValue("dhDifDate") + ":" + info.getAttributeValue("motCancelamentoSize") + ":" + info.getAttributeValue("tipoCancelamentoNFSe") + ":" + info.getAttributeValue("ehCancelamentoNFSeManual"));
	}

	@Test
	public void excluirLibNegOrcRemoveAsLiberacoesDaNota() throws Throwable {
		sql("INSERT INTO TGFCAB (NUNOTA, TIPMOV, STATUSNOTA) VALUES (200, 'P', 'A')", "INSERT INTO TGMTRA (NUMTRANSF, NUNOTA) VALUES (1, 200)");
		// One TGMTRA row points at note 200, so one deletion is counted and the table ends empty.
		assertEquals("1", call("SelecaoDocumentoSP.excluirLibNegOrc", "<requestBody><CABECALHO NUNOTA='200'/></requestBody>").getChildText("qtdExcluidas"));
		assertEquals(Arrays.asList("0"), column("SELECT COUNT(*) FROM TGMTRA"));
	}

	@Test
	public void getDataForTopPopupComCriterioComOuListaCadaTopUmaVezNaVersaoAtual() throws Throwable {
		// Type 10 has two versions; only the one with the later DHALTER is expected.
		sql("INSERT INTO TGFTOP (CODTIPOPER, DHALTER, TIPMOV, DESCROPER) VALUES (10, TIMESTAMP '2020-01-01 00:00:00', 'V', 'ANTIGA'), (10, TIMESTAMP '2021-01-01 00:00:00', 'V', 'VENDA'), (20, TIMESTAMP '2021-01-01 00:00:00', 'D', 'DEVOLUCAO')");
		List<String> tops = new ArrayList<String>();
		for (Object top : call("SelecaoDocumentoSP.getDataForTopPopup", "<requestBody><params context='x' criteria=\"TPO.TIPMOV = 'D' OR TPO.TIPMOV = 'V'\"/></requestBody>").getChild("response").getChild("tops").getChildren()) {
			tops.add(((Element) top).getAttributeValue("CODTIPOPER") + ":" + ((Element) top).getAttributeValue("DESCROPER"));
		}
		assertEquals(Arrays.asList("10:VENDA", "20:DEVOLUCAO"), tops);
	}
}

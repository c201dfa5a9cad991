/*
 * Tests building and rebilling romaneios on load orders. Each test first calls configuracao(),
 * which registers production operation 800 and the packaging products as parameters, plus billing
 * operation 3200 and sale type 0. gerarRomaneio takes the company, the billing operation and
 * optional planning entries, each with a quantity to produce. TGFROM rows link each romaneio to
 * its load order, its production note NUNOTAOP and its billed note NUNOTA. refaturarRomaneios
 * bills again the romaneios whose NUNOTA is empty.
 */
package br.com.meldaria.mgecomercial.model.facades;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import br.com.meldaria.ws.HostTestSupport;

import java.util.Arrays;

import org.junit.Test;

/** MontagemRomaneioSP from the host's start. */
public class MontagemRomaneioSPBeanTest extends HostTestSupport {

	private void configuracao() throws Exception {
		sql("INSERT INTO TSIPAR (CHAVE, CODUSU, TIPO, INTEIRO) VALUES ('mge.prod.tipo.operacao.para.producao', 0, 'I', 800)",
				"INSERT INTO TSIPAR (CHAVE, CODUSU, TIPO, TEXTO) VALUES ('mge.prod.produtos.embalagem', 0, 'T', '50,51')",
				"INSERT INTO TGFTOP (CODTIPOPER, DHALTER, TIPMOV) VALUES (800, TIMESTAMP '2020-01-01 00:00:00', 'F')",
				"INSERT INTO TGFTOP (CODTIPOPER, DHALTER, TIPMOV) VALUES (3200, TIMESTAMP '2020-01-01 00:00:00', 'V')",
				"INSERT INTO TGFTPV (CODTIPVENDA, DHALTER) VALUES (0, TIMESTAMP '2020-01-01 00:00:00')");
	}

	@Test
	public void gerarRomaneioSemPlanosCriaAOrdemDeCarga() throws Throwable {
		configuracao();
		sql("INSERT INTO TGFORD (CODEMP, ORDEMCARGA) VALUES (1, 4)");
		// With no ordemCarga and no planning, a new load order is opened for the given carrier and
		// vehicle.
		String ordemCarga = call("MontagemRomaneioSP.gerarRomaneio", "<requestBody><params empresa='1' topFatur='3200' transportadora='7' veiculo='3'/></requestBody>").getAttributeValue("ordemCarga");
		// 5 is one above company 1's existing order 4.
		assertEquals("5", ordemCarga);
		assertEquals(Arrays.asList("5:7:3"), column("SELECT ORDEMCARGA || ':' || CODPARCTRANSP || ':' || CODVEICULO FROM TGFORD WHERE ORDEMCARGA = 5"));
	}

	@Test
	public void romaneiosPendentesImpedemNovoRomaneioERefaturamentoExigeRomaneioSemNota() throws Throwable {
		configuracao();
		// The TGFROM row has production note 99 but no NUNOTA, so the romaneio is produced but not
		// billed.
		sql("INSERT INTO TGFORD (CODEMP, ORDEMCARGA) VALUES (1, 4)", "INSERT INTO TGFROM (CODEMPOC, ORDEMCARGA, NUPLAN, NUNOTAOP, QTDPROD) VALUES (1, 4, 30, 99, 10)");
		String erro = failure("MontagemRomaneioSP.gerarRomaneio", "<requestBody><params empresa='1' ordemCarga='4' topFatur='3200'><planejamento nuPlan='30' qtdAgerar='5'/></params></requestBody>");
		// erro is passed as the assertion message, so a different text shows up in the test
		// failure.
		assertTrue(erro, erro.startsWith("Existe um ou mais romaneios pendentes de faturamento na Ordem de carga \"4\" empresa \"1\""));
		// Giving the romaneio a billed note removes its pending state.
		sql("UPDATE TGFROM SET NUNOTA = 100");
		// Rebilling needs at least one romaneio without NUNOTA, and the only one here has 100.
		assertEquals("Não há romaneios com notas canceladas para a Ordem de carga \"4\"", failure("MontagemRomaneioSP.refaturarRomaneios", "<requestBody><params codOrdemCarga='4' empresaOC='1' topFatur='3200'/></requestBody>"));
	}

	@Test
	public void gerarRomaneioComPlanoFaturaOPedidoEORefaturamentoFaturaDeNovo() throws Throwable {
		configuracao();
		// Order note 60 has 10 units, and plan 30 points at its item 1.
		sql("INSERT INTO TGFCAB (NUNOTA, CODEMP, TIPMOV, STATUSNOTA) VALUES (60, 1, 'P', 'L')", "INSERT INTO TGFITE (NUNOTA, SEQUENCIA, CODPROD, CODVOL, CONTROLE, CODLOCALORIG, QTDNEG, QTDENTREGUE) VALUES (60, 1, 10, 'UN', ' ', 0, 10, 0)",
				"INSERT INTO TGFPPL (NUPLAN, CODPROD, CODLOCAL, CONTROLE, VARIACAO, NUNOTAORIG, SEQUENCIAORIG, QTD) VALUES (30, 10, 0, ' ', 0, 60, 1, 10)");
		// 6 of the 10 planned units are produced.
		call("MontagemRomaneioSP.gerarRomaneio", "<requestBody><params empresa='1' topFatur='3200' transportadora='7' veiculo='3'><planejamento nuPlan='30' qtdAgerar='6'/></params></requestBody>");
		String romaneio = "SELECT ROM.NUNOTAOP || ':' || ROM.NUNOTA || ':' || CAB.TIPMOV || ':' || CAST(ITE.QTDNEG AS INT) FROM TGFROM ROM JOIN TGFCAB CAB ON CAB.NUNOTA = ROM.NUNOTA JOIN TGFITE ITE ON ITE.NUNOTA = ROM.NUNOTA";
		// Production note 61 and sale note 62 are the numbers that follow 60. The sale item
		// carries the 6 units produced.
		assertEquals(Arrays.asList("61:62:V:6"), column(romaneio));
		// Clearing NUNOTA makes the romaneio eligible for rebilling.
		sql("UPDATE TGFROM SET NUNOTA = NULL");
		// Load order 1 is the one the generation above opened, since no TGFORD row was seeded in
		// this test.
		call("MontagemRomaneioSP.refaturarRomaneios", "<requestBody><params codOrdemCarga='1' empresaOC='1' topFatur='3200'/></requestBody>");
		// Production note 61 is billed again, as note 63, with the same 6 units.
		assertEquals(Arrays.asList("61:63:V:6"), column(romaneio));
	}

	@Test
	public void gerarRomaneioNaoJuntaItensDeLocalESequenciaDiferentes() throws Throwable {
		configuracao();
		// Two items of the same product on note 60 differ in local (12 and 1) and sequence (3 and
		// 23), and each has its own plan.
		sql("INSERT INTO TGFCAB (NUNOTA, CODEMP, TIPMOV, STATUSNOTA) VALUES (60, 1, 'P', 'L')",
				"INSERT INTO TGFITE (NUNOTA, SEQUENCIA, CODPROD, CODVOL, CONTROLE, CODLOCALORIG, QTDNEG, QTDENTREGUE) VALUES (60, 3, 10, 'UN', ' ', 12, 10, 0), (60, 23, 10, 'UN', ' ', 1, 10, 0)",
				"INSERT INTO TGFPPL (NUPLAN, CODPROD, CODLOCAL, CONTROLE, VARIACAO, NUNOTAORIG, SEQUENCIAORIG, QTD) VALUES (30, 10, 12, ' ', 0, 60, 3, 10), (31, 10, 1, ' ', 0, 60, 23, 10)");
		call("MontagemRomaneioSP.gerarRomaneio", "<requestBody><params empresa='1' topFatur='3200' transportadora='7' veiculo='3'><planejamento nuPlan='30' qtdAgerar='6'/><planejamento nuPlan='31' qtdAgerar='4'/></params></requestBody>");
		// String ordering puts '12:6' before '1:4' because '2' sorts before ':'. Each sale item
		// keeps its own local and its plan's quantity.
		assertEquals(Arrays.asList("12:6", "1:4"), column("SELECT CAST(ITE.CODLOCALORIG AS INT) || ':' || CAST(ITE.QTDNEG AS INT) FROM TGFITE ITE JOIN TGFCAB CAB ON CAB.NUNOTA = ITE.NUNOTA WHERE CAB.TIPMOV = 'V' ORDER BY 1"));
	}
}

/*
 * Covers two goal services that share TGMMET. The simplified-goal editor writes monthly targets
 * there, and the realized-value update sums notes or financial titles into it for a configured
 * goal. Each realized test seeds a TGMCFG goal, its operation types in TGMTME, a partner, and
 * either notes with items or titles. It then calls atualizaRealizado with a dd/MM/yyyy date range
 * and reads TGMMET back. The seeds differ in goal type and settings so that each test pins one
 * summing rule: released notes only, the undelivered part for a single-period goal, withheld taxes
 * for gross values, and the manager link.
 */
package br.com.meldaria.mgecomercial.model.facades;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import br.com.meldaria.ws.HostTestSupport;

import java.util.Arrays;
import java.util.Calendar;

import org.junit.Test;

/** MetaSimplificadaSP and AtualizacaoRealizadoSP from the host's start. */
public class MetasTest extends HostTestSupport {

	@Test
	public void metaSimplificadaCriaConfiguracoesEGravaAlteraERemoveMetas() throws Throwable {
		// With a null body, the default product configuration is listed with its description.
		assertEquals("META SIMPLIFICADA PARA PRODUTOS", call("MetaSimplificadaSP.getConfiguracoesMetaSimplificadas", null).getChild("configuracoes").getChild("produto").getAttributeValue("descricao"));
		// Using next year keeps every month in the future, so the past-month check does not fire
		// for the valid requests.
		int ano = Calendar.getInstance().get(Calendar.YEAR) + 1;
		String metas = "<requestBody><metas tipoMeta='V' tipoValor='V' codigoMeta='1' ano='" + ano + "'><entidade codigo='7'>";
		// 1000.555 is accepted and later replaced, so its rounding is never checked.
		call("MetaSimplificadaSP.incluirMetas", metas + "<meta mes='1' porcentagem='10' valor='1000.555'/><meta mes='2' porcentagem='5' valor='500'/></entidade></metas></requestBody>");
		// The second save sends month 2 as zero and month 1 as 12/1200. Month 2's row disappears
		// and month 1's is replaced, leaving a single row.
		call("MetaSimplificadaSP.incluirMetas", metas + "<meta mes='2' porcentagem='0' valor='0'/><meta mes='1' porcentagem='12' valor='1200'/></entidade></metas></requestBody>");
		assertEquals(Arrays.asList("1:7:12.00:1200.00"), column("SELECT MONTH(DTREF) || ':' || CODVEND || ':' || PERCENTUAL || ':' || PREVREC FROM TGMMET"));
		// Switching tipoValor to Q makes the save fail with the message for Vendedor goals.
		assertTrue(failure("MetaSimplificadaSP.incluirMetas", metas.replace("tipoValor='V'", "tipoValor='Q'") + "<meta mes='1' porcentagem='1' valor='1'/></entidade></metas></requestBody>")
				.contains("não podem ser lançadas para Vendedor"));
		// Year 2000 puts month 1 in the past.
		assertTrue(failure("MetaSimplificadaSP.incluirMetas", metas.replace("ano='" + ano, "ano='2000") + "<meta mes='1' porcentagem='1' valor='1'/></entidade></metas></requestBody>")
				.contains("meses anteriores"));
	}

	@Test
	public void atualizaRealizadoSomaNotasLiberadasDoPeriodoDaMetaELimparZera() throws Throwable {
		// Goal 9 counts operation 100. Notes 1 and 2 belong to seller 7 and note 3 to seller 8;
		// only notes 1 and 3 have STATUSNOTA L.
		sql("INSERT INTO TGMCFG (CODMETA, DESCRMETA, ATIVO, TIPMETA, PERIODO, VENDEDOR, TIPVLR, TIPQTD, TIPODATA) VALUES (9, 'VENDAS', 'S', 'C', 4, 1, 'V', 'Q', 'N')",
				"INSERT INTO TGMTME (CODMETA, CODTIPOPER, COMPROMISSO, RECDESP) VALUES (9, 100, 'N', 1)",
				"INSERT INTO TGFTOP (CODTIPOPER, DHALTER, ATUALFIN) VALUES (100, DATE '2020-01-01', 1)", "INSERT INTO TGFPAR (CODPARC) VALUES (5)",
				"INSERT INTO TGFCAB (NUNOTA, STATUSNOTA, CODTIPOPER, DHTIPOPER, CODPARC, DTNEG, CODVEND) VALUES (1, 'L', 100, DATE '2020-01-01', 5, DATE '2024-03-10', 7)",
				"INSERT INTO TGFCAB (NUNOTA, STATUSNOTA, CODTIPOPER, DHTIPOPER, CODPARC, DTNEG, CODVEND) VALUES (2, 'P', 100, DATE '2020-01-01', 5, DATE '2024-03-11', 7)",
				"INSERT INTO TGFCAB (NUNOTA, STATUSNOTA, CODTIPOPER, DHTIPOPER, CODPARC, DTNEG, CODVEND) VALUES (3, 'L', 100, DATE '2020-01-01', 5, DATE '2024-03-02', 8)",
				"INSERT INTO TGFITE (NUNOTA, SEQUENCIA, QTDNEG, VLRTOT, VLRDESC, VLRREPRED, VLRSUBST, VLRIPI) VALUES (1, 1, 2, 100, 0, 0, 0, 0)",
				"INSERT INTO TGFITE (NUNOTA, SEQUENCIA, QTDNEG, VLRTOT, VLRDESC, VLRREPRED, VLRSUBST, VLRIPI) VALUES (1, 2, 1, 50, 10, 0, 0, 0)",
				"INSERT INTO TGFITE (NUNOTA, SEQUENCIA, QTDNEG, VLRTOT, VLRDESC, VLRREPRED, VLRSUBST, VLRIPI) VALUES (2, 1, 5, 500, 0, 0, 0, 0)",
				"INSERT INTO TGFITE (NUNOTA, SEQUENCIA, QTDNEG, VLRTOT, VLRDESC, VLRREPRED, VLRSUBST, VLRIPI) VALUES (3, 1, 1, 30, 0, 0, 0, 0)");
		// limparAntes S clears earlier realized values before summing.
		String params = "<requestBody><params><meta>9</meta><dataInicial>05/03/2024</dataInicial><dataFinal>31/03/2024</dataFinal><limparAntes>S</limparAntes></params></requestBody>";
		// Two rows are updated, one for seller 7 and one for seller 8.
		assertEquals("2", call("AtualizacaoRealizadoSP.atualizaRealizado", params).getChildText("linhasAtualizadas"));
		// A second run with limparAntes must not add to the first run's totals, which the next
		// assertion confirms.
		call("AtualizacaoRealizadoSP.atualizaRealizado", params);
		// Seller 7 gets 140: note 1's items give 100 + (50 − 10 discount), and quantity 2 + 1 = 3.
		// Note 2 is skipped because its status is P. Seller 8 gets 30 and 1 from note 3 even
		// though its date is before dataInicial. So the whole reference period starting at DTREF
		// is summed, not just the requested range.
		assertEquals(Arrays.asList("7:140.00:3.0000", "8:30.00:1.0000"), column("SELECT CODVEND || ':' || REALREC || ':' || QTDREAL FROM TGMMET WHERE DTREF = DATE '2024-03-01' ORDER BY CODVEND"));
		assertEquals("2", call("AtualizacaoRealizadoSP.limparMetas", params).getChildText("linhasRemovidas"));
		// SUM reads 0, not null, so the rows remain with their realized value zeroed rather than
		// being deleted.
		assertEquals(Arrays.asList("0"), column("SELECT SUM(REALREC) FROM TGMMET"));
		// Moving dataInicial past dataFinal is rejected.
		assertTrue(failure("AtualizacaoRealizadoSP.atualizaRealizado", params.replace("05/03", "05/04")).contains("Data inicial deve ser anterior"));
	}

	@Test
	public void metaDePeriodoUnicoSomaOAEntregarDasNotasDoIntervaloNaDataInicial() throws Throwable {
		// Goal 11 also has a TGMCFGI row. Note 2's date falls outside the requested range.
		sql("INSERT INTO TGMCFG (CODMETA, DESCRMETA, ATIVO, TIPMETA, PERIODO, VENDEDOR, TIPVLR, TIPQTD, TIPODATA) VALUES (11, 'UNICA', 'S', 'C', 10, 1, 'V', 'Q', 'N')",
				"INSERT INTO TGMTME (CODMETA, CODTIPOPER, COMPROMISSO, RECDESP) VALUES (11, 200, 'N', 1)", "INSERT INTO TGMCFGI (CODMETA) VALUES (11)",
				"INSERT INTO TGFTOP (CODTIPOPER, DHALTER, ATUALFIN) VALUES (200, DATE '2020-01-01', 1)", "INSERT INTO TGFPAR (CODPARC) VALUES (5)",
				"INSERT INTO TGFCAB (NUNOTA, STATUSNOTA, TIPMOV, CODTIPOPER, DHTIPOPER, CODPARC, CODEMP, DTNEG, CODVEND) VALUES (1, 'L', 'V', 200, DATE '2020-01-01', 5, 1, DATE '2024-04-03', 7), (2, 'L', 'V', 200, DATE '2020-01-01', 5, 1, DATE '2024-05-02', 7)",
				"INSERT INTO TGFITE (NUNOTA, SEQUENCIA, QTDNEG, QTDENTREGUE, VLRTOT, VLRDESC, VLRREPRED, VLRSUBST, VLRIPI) VALUES (1, 1, 4, 1, 120, 0, 0, 0, 0), (2, 1, 9, 0, 900, 0, 0, 0, 0)");
		call("AtualizacaoRealizadoSP.atualizaRealizado", "<requestBody><params><meta>11</meta><dataInicial>01/04/2024</dataInicial><dataFinal>30/04/2024</dataFinal></params></requestBody>");
		// Only the undelivered part of note 1 counts: 120 × (4 − 1) / 4 = 90, with quantity 3.
		// DTREF is the range's start, not the note's date.
		assertEquals(Arrays.asList("2024-04-01:7:90.00:3.0000"), column("SELECT FORMATDATETIME(DTREF, 'yyyy-MM-dd') || ':' || CODVEND || ':' || REALREC || ':' || QTDREAL FROM TGMMET"));
	}

	@Test
	public void metaFinanceiraComValorBrutoSomaAosTitulosSeusImpostosRetidos() throws Throwable {
		// A financial goal over TGFFIN titles, with VALORBRUTO S.
		sql("INSERT INTO TGMCFG (CODMETA, DESCRMETA, ATIVO, TIPMETA, PERIODO, VENDEDOR, TIPVLR, TIPQTD, TIPODATA, VALORBRUTO) VALUES (12, 'BRUTA', 'S', 'F', 4, 1, 'V', 'Q', 'N', 'S')",
				"INSERT INTO TGMTME (CODMETA, CODTIPOPER, COMPROMISSO, RECDESP) VALUES (12, 300, 'N', 1)", "INSERT INTO TGFNAT (CODNAT) VALUES (10)", "INSERT INTO TSICUS (CODCENCUS) VALUES (20)",
				"INSERT INTO TGFPAR (CODPARC) VALUES (5)", "INSERT INTO TGFFIN (NUFIN, CODEMP, CODPARC, CODNAT, CODCENCUS, CODTIPOPER, RECDESP, PROVISAO, VLRDESDOB, DTNEG, CODVEND) VALUES (90, 1, 5, 10, 20, 300, 1, 'N', 60, DATE '2024-04-10', 7)",
				"INSERT INTO TGFIMF (NUFIN, CODIMP, TIPIMP, VALOR) VALUES (90, 1, -1, 6.50), (90, 2, 1, 100)");
		call("AtualizacaoRealizadoSP.atualizaRealizado", "<requestBody><params><meta>12</meta><dataInicial>01/04/2024</dataInicial><dataFinal>30/04/2024</dataFinal></params></requestBody>");
		// 60 from VLRDESDOB plus 6.50 from the TIPIMP -1 tax row gives 66.50. The TIPIMP 1 row of
		// 100 is not added.
		assertEquals(Arrays.asList("7:66.50"), column("SELECT CODVEND || ':' || REALREC FROM TGMMET"));
	}

	@Test
	public void metaFinanceiraPorGerenteLigaOVendedorDoTitulo() throws Throwable {
		// The goal config has CODGER 2 and VALORBRUTO N. Seller 7's manager in TGFVEN is 3.
		sql("INSERT INTO TGMCFG (CODMETA, DESCRMETA, ATIVO, TIPMETA, PERIODO, VENDEDOR, CODGER, TIPVLR, TIPQTD, TIPODATA, VALORBRUTO) VALUES (12, 'GERENTE', 'S', 'F', 4, 1, 2, 'V', 'Q', 'N', 'N')",
				"INSERT INTO TGMTME (CODMETA, CODTIPOPER, COMPROMISSO, RECDESP) VALUES (12, 300, 'N', 1)", "INSERT INTO TGFNAT (CODNAT) VALUES (10)", "INSERT INTO TSICUS (CODCENCUS) VALUES (20)",
				"INSERT INTO TGFPAR (CODPARC) VALUES (5)", "INSERT INTO TGFVEN (CODVEND, CODGER) VALUES (7, 3)",
				"INSERT INTO TGFFIN (NUFIN, CODEMP, CODPARC, CODNAT, CODCENCUS, CODTIPOPER, RECDESP, PROVISAO, VLRDESDOB, DTNEG, CODVEND) VALUES (90, 1, 5, 10, 20, 300, 1, 'N', 60, DATE '2024-04-10', 7)");
		call("AtualizacaoRealizadoSP.atualizaRealizado", "<requestBody><params><meta>12</meta><dataInicial>01/04/2024</dataInicial><dataFinal>30/04/2024</dataFinal></params></requestBody>");
		// The goal row takes CODGER 3 from the title's seller, not 2 from the config, and holds
		// the plain 60 with no taxes added.
		assertEquals(Arrays.asList("7:3:60.00"), column("SELECT CODVEND || ':' || CODGER || ':' || REALREC FROM TGMMET"));
	}
}

/*
 * Seeds one active automatic TGFSTMV configuration for company 1, plus products and sales notes
 * set some months back. It then runs the ICMS ST average job and reads TGFSTMVPRO, its note links
 * and the history.
 */
package br.com.meldaria.mgecomercial.model.facades;

import static org.junit.Assert.assertEquals;

import br.com.meldaria.ws.HostTestSupport;

import java.util.Arrays;

import org.junit.Test;

/** AgendadorCalculoMediaBcIcmsStJobBean.onSchedule from the host's start. */
public class AgendadorCalculoMediaBcIcmsStJobBeanTest extends HostTestSupport {

	@Test
	public void calculaMediaDosTresMesesOuUltimaVendaESubstituiNaNovaExecucao() throws Throwable {
		// Product 30 is listed in LISPRODEXC and product 40 has TIPSUBST C; neither gets a result
		// row below.
		sql("INSERT INTO TSIPAR (CHAVE, CODUSU, TIPO, LOGICO) VALUES ('com.impostos.por.empresa', 0, 'L', 'N')",
				"INSERT INTO TGFSTMV (NROUNICO, ATIVO, EXECAUT, LISPRODEXC, SUBSTCOMPVEND, SUBSTVENDA, SUBSTCOMPRA) VALUES (1, 'S', 'S', '30', 'S', 'S', 'N')",
				"INSERT INTO TGFSTMVEMP (NROUNICO, CODEMP) VALUES (1, 1)",
				"INSERT INTO TGFPRO (CODPROD, ATIVO, CODVOL, TIPSUBST) VALUES (10, 'S', 'UN', 'A'), (20, 'S', 'UN', 'V'), (30, 'S', 'UN', 'A'), (40, 'S', 'UN', 'C')",
				"INSERT INTO TGFCAB (NUNOTA, CODEMP, DTNEG, TIPMOV, STATUSNOTA) VALUES (1, 1, DATEADD('MONTH', -1, TRUNC(SYSDATE)), 'V', 'L'), (2, 1, DATEADD('MONTH', -3, TRUNC(SYSDATE)), 'V', 'L'), (3, 1, DATEADD('MONTH', -5, TRUNC(SYSDATE)), 'V', 'L')",
				"INSERT INTO TGFITE (NUNOTA, SEQUENCIA, CODPROD, QTDNEG, VLRTOT, VLRDESC) VALUES (1, 1, 10, 2, 30, 0), (2, 1, 10, 1, 15, 5), (3, 1, 20, 4, 50, 0), (1, 2, 30, 1, 99, 0), (1, 3, 40, 1, 7, 0)");
		call("AgendadorCalculoMediaBcIcmsStJobBean.onSchedule", null);
		// The second run must leave one row per product and month, not two.
		call("AgendadorCalculoMediaBcIcmsStJobBean.onSchedule", null);
		// Product 10 has notes 1 and 2 inside three months, so (30 + 15 - 5) / (2 + 1) = 13.33
		// with type 1. Product 20 sold only five months back, so its last sale gives 50 / 4 =
		// 12.50 with type 2.
		assertEquals(Arrays.asList("10:1:13.33", "20:2:12.50"), column("SELECT CODPROD || ':' || TIPOBUSCA || ':' || VLRMEDIOMES FROM TGFSTMVPRO WHERE REFERENCIA = DATE_TRUNC('MONTH', CURRENT_DATE) ORDER BY CODPROD"));
		assertEquals(Arrays.asList("10:1", "10:2", "20:3"), column("SELECT CODPROD || ':' || NUNOTA FROM TGFSTMVPRONOT ORDER BY CODPROD, NUNOTA"));
		// There is one automatic history row per run.
		assertEquals(Arrays.asList("2"), column("SELECT COUNT(*) FROM TGFSTMVH WHERE AUTOMATICO = 'S'"));
	}

	@Test
	public void ultimaVendaNaoSomaOValorDeNotasSemQuantidadeDosTresMeses() throws Throwable {
		sql("INSERT INTO TSIPAR (CHAVE, CODUSU, TIPO, LOGICO) VALUES ('com.impostos.por.empresa', 0, 'L', 'N')",
				"INSERT INTO TGFSTMV (NROUNICO, ATIVO, EXECAUT, SUBSTCOMPVEND, SUBSTVENDA, SUBSTCOMPRA) VALUES (1, 'S', 'S', 'S', 'S', 'N')",
				"INSERT INTO TGFSTMVEMP (NROUNICO, CODEMP) VALUES (1, 1)", "INSERT INTO TGFPRO (CODPROD, ATIVO, CODVOL, TIPSUBST) VALUES (50, 'S', 'UN', 'A')",
				"INSERT INTO TGFCAB (NUNOTA, CODEMP, DTNEG, TIPMOV, STATUSNOTA) VALUES (1, 1, DATEADD('MONTH', -1, TRUNC(SYSDATE)), 'V', 'L'), (3, 1, DATEADD('MONTH', -5, TRUNC(SYSDATE)), 'V', 'L')",
				"INSERT INTO TGFITE (NUNOTA, SEQUENCIA, CODPROD, QTDNEG, VLRTOT, VLRDESC) VALUES (1, 1, 50, 0, 20, 0), (3, 1, 50, 2, 30, 0)");
		call("AgendadorCalculoMediaBcIcmsStJobBean.onSchedule", null);
		// Note 1 is recent but has quantity 0, so product 50 falls back to its last sale, 30 / 2 =
		// 15.00. The 20 of note 1 is not added.
		assertEquals(Arrays.asList("50:2:15.00"), column("SELECT CODPROD || ':' || TIPOBUSCA || ':' || VLRMEDIOMES FROM TGFSTMVPRO"));
	}
}

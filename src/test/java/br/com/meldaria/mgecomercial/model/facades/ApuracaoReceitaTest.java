/*
 * Covers the revenue apuration services for one company and one reference month. notas() seeds
 * that month with two sale notes, plus a third note in the following month that stays out of every
 * total checked. The tests process the apuration and reprocess it after a note is removed. They
 * also finalize it so the next month opens, and seed twelve earlier months with their running
 * total.
 */
package br.com.meldaria.mgecomercial.model.facades;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import br.com.meldaria.ws.HostTestSupport;

import java.util.Arrays;

import org.junit.Test;

/** CentralApuracaoSP and NotasApuracaoReceitaSP (the Simples Nacional revenue) from the host's start. */
public class ApuracaoReceitaTest extends HostTestSupport {

	private void notas() throws Exception {
		// Product 10 (TIPOSN 1) is sold with CFOP 5102 and product 11 (TIPOSN 3) with CFOP 7101;
		// note 2's item is 50 with a discount of 10.
		sql("INSERT INTO TGFPRO (CODPROD, TIPOSN) VALUES (10, 1)", "INSERT INTO TGFPRO (CODPROD, TIPOSN) VALUES (11, 3)",
				"INSERT INTO TGFARM (NUAPURACAO, CODEMP, DTREF, STATUS, TIPOINSERCAO, ATIVO, VLRTOTRECMENINT, VLRTOTRECMENEXT) VALUES (1, 1, DATE '2024-03-01', 'A', 'A', 'S', 0, 0)",
				"INSERT INTO TGFCAB (NUNOTA, CODEMP, STATUSNOTA, TIPMOV, DTNEG, VLRNOTA) VALUES (1, 1, 'L', 'V', DATE '2024-03-05', 300)",
				"INSERT INTO TGFITE (NUNOTA, SEQUENCIA, CODPROD, QTDNEG, VLRTOT, VLRDESC, CODCFO) VALUES (1, 1, 10, 1, 100, 0, 5102)",
				"INSERT INTO TGFITE (NUNOTA, SEQUENCIA, CODPROD, QTDNEG, VLRTOT, VLRDESC, CODCFO) VALUES (1, 2, 11, 1, 200, 0, 7101)",
				"INSERT INTO TGFCAB (NUNOTA, CODEMP, STATUSNOTA, TIPMOV, DTNEG, VLRNOTA) VALUES (2, 1, 'L', 'V', DATE '2024-03-20', 40)",
				"INSERT INTO TGFITE (NUNOTA, SEQUENCIA, CODPROD, QTDNEG, VLRTOT, VLRDESC, CODCFO) VALUES (2, 1, 10, 1, 50, 10, 5102)",
				"INSERT INTO TGFCAB (NUNOTA, CODEMP, STATUSNOTA, TIPMOV, DTNEG, VLRNOTA) VALUES (3, 1, 'L', 'V', DATE '2024-04-05', 70)",
				"INSERT INTO TGFITE (NUNOTA, SEQUENCIA, CODPROD, QTDNEG, VLRTOT, VLRDESC, CODCFO) VALUES (3, 1, 10, 1, 70, 0, 5102)");
	}

	@Test
	public void processarApuracaoSomaAsNotasDoMesPorMercadoEAnexoEDescartaCanceladas() throws Throwable {
		notas();
		assertEquals("true", call("CentralApuracaoSP.processarApuracao", "<requestBody><params NUAPURACAO='1' CODEMP='1' DTREF='01/03/2024'/></requestBody>").getChildText("processouApuracao"));
		// Internal 140 = 100 + (50 - 10); the external 200 comes from the CFOP 7101 item.
		assertEquals(Arrays.asList("140.00:200.00"), column("SELECT VLRTOTRECMENINT || ':' || VLRTOTRECMENEXT FROM TGFARM"));
		// Split per annex: annex 1 takes the internal 140 and annex 3 the external 200.
		assertEquals(Arrays.asList("1:140.00:0", "3:0:200.00"), column("SELECT TIPOANEXO || ':' || VLRTOTRECMENINT || ':' || VLRTOTRECMENEXT FROM TGFASN ORDER BY TIPOANEXO"));
		// Removing note 2 lets the second service show that reprocessing drops it: internal
		// revenue falls to 100 and only note 1 stays linked.
		sql("DELETE FROM TGFITE WHERE NUNOTA = 2", "DELETE FROM TGFCAB WHERE NUNOTA = 2");
		assertEquals("true", call("NotasApuracaoReceitaSP.processarApuracao", "<requestBody><params NUAPURACAO='1'/></requestBody>").getChildText("processouApuracao"));
		assertEquals(Arrays.asList("100.00:200.00"), column("SELECT VLRTOTRECMENINT || ':' || VLRTOTRECMENEXT FROM TGFARM"));
		assertEquals(Arrays.asList("1"), column("SELECT NUNOTA FROM TGFNARM"));
	}

	@Test
	public void atualizarNotasDeReferenciaAnteriorPedeConfirmacaoEFinalizarAbreOProximoMes() throws Throwable {
		notas();
		// TGFANS holds one band per annex, with the rate and each tax's share; annex 7's band is
		// used for product 11 after the run.
		sql("INSERT INTO TGFSEM (CODEMP, TIPOSN) VALUES (1, 1)",
				"INSERT INTO TGFANS (NUANEXO, NUFAIXA, TIPOANEXO, RECBRUTAINI, RECBRUTAFIN, ALIQUOTA, PARCDEDUZIR, IRPJ, CSLL, COFINS, PISPASEP, CPP, IPI, ICMS, ISS) VALUES (1, 1, 1, 0, 180000, 4, 0, 5.5, 3.5, 12.74, 2.76, 41.5, 0, 34, 0)",
				"INSERT INTO TGFANS (NUANEXO, NUFAIXA, TIPOANEXO, RECBRUTAINI, RECBRUTAFIN, ALIQUOTA, PARCDEDUZIR, IRPJ, CSLL, COFINS, PISPASEP, CPP, IPI, ICMS, ISS) VALUES (7, 1, 7, 0, 180000, 15.5, 0, 25, 15, 14.1, 3.05, 28.85, 0, 0, 14)");
		// Without FINALIZAR the call stops to ask for confirmation and links no note.
		assertTrue(failure("NotasApuracaoReceitaSP.atualizarNotasDaReceita", "<requestBody><params NUAPURACAO='1'/></requestBody>").startsWith("Serviço cancelado"));
		assertEquals(Arrays.asList("0"), column("SELECT COUNT(*) FROM TGFNARM"));
		call("NotasApuracaoReceitaSP.atualizarNotasDaReceita", "<requestBody><params NUAPURACAO='1' FINALIZAR='S'/></requestBody>");
		// Apuration 1 closes with 140, and apuration 2 opens at 0 with 140 carried as the
		// accumulated value.
		assertEquals(Arrays.asList("1:F:140.00:", "2:A:0:140.00"), column("SELECT NUAPURACAO || ':' || STATUS || ':' || VLRTOTRECMENINT || ':' || VLRTOTRECACUMINT FROM TGFARM ORDER BY NUAPURACAO"));
		// ALIQIRPJ is the band rate times the IRPJ share: 4 × 5.5% = 0.22 and 15.5 × 25% = 3.875,
		// once for each market.
		assertEquals(Arrays.asList("1:I:0.22000", "1:E:0.22000", "7:I:3.87500", "7:E:3.87500"), column("SELECT TIPOSN || ':' || TIPOMERCADO || ':' || ALIQIRPJ FROM TGFPSN ORDER BY NUPARTILHA"));
		assertEquals(Arrays.asList("7"), column("SELECT TIPOSN FROM TGFPRO WHERE CODPROD = 11"));
		// A closed apuration cannot be processed again.
		assertTrue(failure("NotasApuracaoReceitaSP.processarApuracao", "<requestBody><params NUAPURACAO='1'/></requestBody>").contains("já está fechada"));
	}

	@Test
	public void salvarReceitaBrutaAnteriorGravaDozeMesesFechadosComAcumulado() throws Throwable {
		// FATORR is followed by twelve RECBRUTAINTn values; with i from 0 to 11 they read 10, 20,
		// ..., 120.
		StringBuilder params = new StringBuilder("<requestBody><params CODEMP='1' DTREF='01/03/2024' FATORR='0.3'");
		for (int i = 0; i < 12; i++) {
			params.append(" RECBRUTAINT").append(i).append("='").append(i + 1).append("0'");
		}
		call("CentralApuracaoSP.salvarReceitaBrutaAnterior", params + "/></requestBody>");
		// Twelve closed months plus the open reference month.
		assertEquals(Arrays.asList("13"), column("SELECT COUNT(*) FROM TGFARM"));
		// The month a year back holds 10 with nothing accumulated before it. The month before the
		// reference holds 120, with 10 + ... + 110 = 660 accumulated. The open month starts at 0
		// with 10 + ... + 120 = 780.
		assertEquals(Arrays.asList("F:10:0", "F:120:660", "A:0:780"), column("SELECT STATUS || ':' || VLRTOTRECMENINT || ':' || VLRTOTRECACUMINT FROM TGFARM WHERE DTREF IN (DATE '2023-03-01', DATE '2024-02-01', DATE '2024-03-01') ORDER BY DTREF"));
	}
}

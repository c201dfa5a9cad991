/*
 * Seeds one sales operation type in group VENDAS, one product group, partner 5, three sales notes
 * and an older TGFMMS row. It then checks the monthly summary and its report. gerarMovimentoMensal
 * with a start date inside January replaces the old value 7 with 380. Notes 1 and 2 give 300 − 20
 * + 100 − 0. Note 1 counts even though it falls before dtIni within that month. Note 3, with
 * status P, adds nothing. gerarRelatorio returns a PDF session key when a group is chosen. It
 * fails when no group is given or when the current period spans 13 months.
 */
package br.com.meldaria.mgecomercial.model.facades;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import br.com.meldaria.ws.HostTestSupport;

import java.util.Arrays;

import org.junit.Test;

/** MaioresMenoresParceirosSP from the host's start: the monthly summary and its report. */
public class MaioresMenoresParceirosSPBeanTest extends HostTestSupport {

	@Test
	public void geraOMovimentoMensalPorParceiroEGrupoEORelatorio() throws Throwable {
		sql("INSERT INTO TGFTOP (CODTIPOPER, DHALTER, TIPMOV, GRUPO) VALUES (1, DATE '2020-01-01', 'V', 'VENDAS')", "INSERT INTO TGFGRU (CODGRUPOPROD, DESCRGRUPOPROD) VALUES (1, 'BEBIDAS')",
				"INSERT INTO TGFPRO (CODPROD, CODGRUPOPROD) VALUES (10, 1)", "INSERT INTO TGFPAR (CODPARC, RAZAOSOCIAL) VALUES (5, 'CLIENTE A')",
				"INSERT INTO TGFCAB (NUNOTA, CODEMP, CODPARC, CODTIPOPER, DHTIPOPER, STATUSNOTA, TIPMOV, DTNEG) VALUES (1, 1, 5, 1, DATE '2020-01-01', 'L', 'V', DATE '2024-01-10')",
				"INSERT INTO TGFCAB (NUNOTA, CODEMP, CODPARC, CODTIPOPER, DHTIPOPER, STATUSNOTA, TIPMOV, DTNEG) VALUES (2, 1, 5, 1, DATE '2020-01-01', 'L', 'V', DATE '2024-01-20')",
				"INSERT INTO TGFCAB (NUNOTA, CODEMP, CODPARC, CODTIPOPER, DHTIPOPER, STATUSNOTA, TIPMOV, DTNEG) VALUES (3, 1, 5, 1, DATE '2020-01-01', 'P', 'V', DATE '2024-02-10')",
				"INSERT INTO TGFITE (NUNOTA, SEQUENCIA, CODPROD, VLRTOT, VLRDESC) VALUES (1, 1, 10, 300, 20)", "INSERT INTO TGFITE (NUNOTA, SEQUENCIA, CODPROD, VLRTOT, VLRDESC) VALUES (2, 1, 10, 100, 0)",
				"INSERT INTO TGFITE (NUNOTA, SEQUENCIA, CODPROD, VLRTOT, VLRDESC) VALUES (3, 1, 10, 999, 0)",
				"INSERT INTO TGFMMS (CODPARC, CODGRUPOPROD, DTAM, CODEMP, TIPMOV, GRUPO, VLRMOV) VALUES (5, 1, DATE '2024-01-01', 1, 'V', 'VENDAS', 7)");
		call("MaioresMenoresParceirosSP.gerarMovimentoMensal", "<requestBody><param dtIni='15/01/2024' dtFin='31/12/2024' todasEmpresas='S'/></requestBody>");
		// One row only: the older row for the same partner and month was replaced, not added to.
		assertEquals(Arrays.asList("5:2024:1:VENDAS:380"), column("SELECT CODPARC || ':' || ANO || ':' || MES || ':' || GRUPO || ':' || CAST(VLRMOV AS INT) FROM TGFMMS"));
		// Shared parameters: a current period of 12 months, the same 12 months a year earlier as
		// the comparison period, and monthly selection.
		String params = "<requestBody><params mesIni='1' anoIni='2024' mesFin='12' anoFin='2024' mesAntIni='1' anoAntIni='2023' mesAntFin='12' anoAntFin='2023' todasEmpresas='S' todosVendedores='S' imprimeGrupos='S' tipoSelecao='M'>";
		assertTrue(call("MaioresMenoresParceirosSP.gerarRelatorio", params + "<grupos><g>VENDAS</g></grupos></params></requestBody>").getChildText("sessionKeyRelatorioPdf").startsWith("relatoriommp_"));
		assertTrue(failure("MaioresMenoresParceirosSP.gerarRelatorio", params + "<grupos/></params></requestBody>").contains("pelo menos um Grupo"));
	}

	@Test
	public void relatorioRecusaUmPeriodoDeTrezeMeses() throws Throwable {
		// Months 1 of one year to 1 of the next, counted inclusively, make 13, one more than the
		// allowed 12.
		assertTrue(failure("MaioresMenoresParceirosSP.gerarRelatorio", "<requestBody><params mesIni='1' anoIni='2024' mesFin='1' anoFin='2025' mesAntIni='1' anoAntIni='2023' mesAntFin='12' anoAntFin='2023' "
				+ "todasEmpresas='S' todosVendedores='S' imprimeGrupos='S' tipoSelecao='M'><grupos><g>VENDAS</g></grupos></params></requestBody>").contains("Período Atual máximo permitido é de 12 meses"));
	}
}

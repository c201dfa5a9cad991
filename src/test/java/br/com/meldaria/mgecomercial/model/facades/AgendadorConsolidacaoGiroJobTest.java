/*
 * Seeds cost parameters, curve limits, one due MAT schedule, operation types, notes, items and
 * costs. It then runs the turnover consolidation job and reads TGFGIR1 and the schedule status.
 */
package br.com.meldaria.mgecomercial.model.facades;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import br.com.meldaria.ws.HostTestSupport;

import java.util.Arrays;

import org.junit.Test;

/** AgendadorConsolidacaoGiroJob.onSchedule from the host's start. */
public class AgendadorConsolidacaoGiroJobTest extends HostTestSupport {

	@Test
	public void consolidaOGiroDoDiaComSuasCurvasERegistraAExecucao() throws Throwable {
		// Limits are 30 for curve B and 20 for curve C, and the months-back parameter is 1.
		// Operation type 1100 has ANALISEGIRO 1 and 1200 has 0, so note 3 and its nine units of
		// product 10 are left out of the totals.
		sql("INSERT INTO TSIPAR (CHAVE, CODUSU, TIPO, LOGICO) VALUES ('controla.custo.empresa', 0, 'L', 'N'), ('controla.custo.controle', 0, 'L', 'N'), ('controla.custo.local', 0, 'L', 'N')",
				"INSERT INTO TSIPAR (CHAVE, CODUSU, TIPO, NUMDEC) VALUES ('limite.curva.b.matriz', 0, 'F', 30), ('limite.curva.c.matriz', 0, 'F', 20)",
				"INSERT INTO TSIPAR (CHAVE, CODUSU, TIPO, INTEIRO) VALUES ('br.com.meldaria.meses.retroagir.consolidacao.giro', 0, 'I', 1)",
				"INSERT INTO TSIAGT (NUAGENDAMENTO, TIPOAGE, SEQUENCIA, DHPROXEXEC, CONFIG) VALUES (1, 'MAT', 1, SYSDATE - 1, '<config qtdPeriodos=\"1\" tipoPeriodo=\"D\" considerarEmpresa=\"S\"/>')",
				"INSERT INTO TGFTOP (CODTIPOPER, DHALTER, ANALISEGIRO) VALUES (1100, DATE '2020-01-01', 1), (1200, DATE '2020-01-01', 0)",
				"INSERT INTO TGFCAB (NUNOTA, CODEMP, CODTIPOPER, DHTIPOPER, STATUSNOTA, DTNEG, VLRNOTA) VALUES (1, 1, 1100, DATE '2020-01-01', 'L', TRUNC(SYSDATE) - 1, 100), "
						+ "(2, 1, 1100, DATE '2020-01-01', 'L', TRUNC(SYSDATE) - 1, 50), (3, 1, 1200, DATE '2020-01-01', 'L', TRUNC(SYSDATE) - 1, 70)",
				"INSERT INTO TGFITE (NUNOTA, SEQUENCIA, CODPROD, CODVOL, QTDNEG, VLRTOT, VLRDESC) VALUES (1, 1, 10, 'UN', 1, 10, 0), (1, 2, 20, 'UN', 3, 30, 0), (2, 1, 10, 'UN', 3, 30, 0), "
						+ "(2, 2, 30, 'UN', 2, 20, 0), (2, 3, 40, 'UN', 1, 10, 0), (3, 1, 10, 'UN', 9, 90, 0)",
				"INSERT INTO TGFCUS (CODPROD, CODEMP, CODLOCAL, CONTROLE, DTATUAL, CUSREP) VALUES (10, 1, 0, ' ', DATE '2020-01-01', 7)",
				"INSERT INTO TGFGIR1 (CODTIPOPER, DTNEG, CODEMP, CODPROD, CODLOCALORIG, CONTROLE, QTDNEG) VALUES (1100, TRUNC(SYSDATE) - 1, 1, 10, 0, ' ', 99)");
		call("AgendadorConsolidacaoGiroJob.onSchedule", null);
		// Product 10 has 1 + 3 units from two notes, popularity 2 and replacement cost 7, and the
		// seeded row with 99 units is replaced. Its 4 of 10 units and 40 of 100 in value give A;
		// product 20, with 30 percent, gets B; products 30 and 40 get C. Only product 10 has a
		// TGFCUS row, so the others show an empty cost.
		assertEquals(Arrays.asList("10:4:2:7:A:A", "20:3:1::B:B", "30:2:1::C:C", "40:1:1::C:C"),
				column("SELECT CODPROD || ':' || CAST(QTDNEG AS INT) || ':' || POPULARIDADE || ':' || COALESCE(CAST(CAST(CUSREP AS INT) AS VARCHAR), '') || ':' || CURVAQTD || ':' || CURVATOT FROM TGFGIR1 ORDER BY CODPROD"));
		// The run sets DHEXECUCAO on the schedule and marks its last execution F.
		assertEquals(Arrays.asList("F"), column("SELECT STATUSULTEXEC FROM TSIAGT WHERE DHEXECUCAO IS NOT NULL"));
	}

	@Test
	public void recusaOsCustosDuplicadosAlemDasCincoPrimeirasLinhas() throws Throwable {
		// Products 1 to 5 have one cost row each. Product 10 has two rows that differ only in
		// CODEMP while controla.custo.empresa is N.
		sql("INSERT INTO TSIPAR (CHAVE, CODUSU, TIPO, LOGICO) VALUES ('controla.custo.empresa', 0, 'L', 'N'), ('controla.custo.controle', 0, 'L', 'N'), ('controla.custo.local', 0, 'L', 'N')",
				"INSERT INTO TSIAGT (NUAGENDAMENTO, TIPOAGE, SEQUENCIA, DHPROXEXEC, CONFIG) VALUES (1, 'MAT', 1, SYSDATE - 1, '<config qtdPeriodos=\"1\" tipoPeriodo=\"D\" considerarEmpresa=\"S\"/>')",
				"INSERT INTO TGFCUS (CODPROD, CODEMP, CODLOCAL, CONTROLE, DTATUAL, CUSREP) VALUES (1, 1, 0, ' ', DATE '2020-01-01', 7), (2, 1, 0, ' ', DATE '2020-01-01', 7), "
						+ "(3, 1, 0, ' ', DATE '2020-01-01', 7), (4, 1, 0, ' ', DATE '2020-01-01', 7), (5, 1, 0, ' ', DATE '2020-01-01', 7), (10, 1, 0, ' ', DATE '2020-01-01', 7), (10, 2, 0, ' ', DATE '2020-01-01', 8)");
		String falha = failure("AgendadorConsolidacaoGiroJob.onSchedule", null);
		// The message names product 10, which sits past the first five rows, followed by a date.
		assertTrue(falha, falha != null && falha.contains("Existem custos duplicados, verifique antes de rodar a consolidação.\nProduto: 10 Data: "));
	}
}

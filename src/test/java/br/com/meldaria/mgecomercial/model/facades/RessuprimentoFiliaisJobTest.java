/*
 * Seeds a due resupply schedule with its branch destinations, companies, operation types, model
 * notes and stock, then runs RessuprimentoFiliaisJob.onSchedule. The tests inspect what the run
 * left behind: new notes and items in TGFCAB and TGFITE, the run's history in TGFHRF, note links
 * in TGFRDP and per-product needs in TGFRDE. Model note 100 (TIPMOV T) is named by codModeloMov
 * and note 101 (TIPMOV C) by CODMODDEST.
 */
package br.com.meldaria.mgecomercial.model.facades;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import br.com.meldaria.ws.HostTestSupport;

import java.util.Arrays;
import java.util.Base64;
import java.util.List;

import org.junit.Test;

/** RessuprimentoFiliaisJob.onSchedule from the host's start: the branch below its minimum is supplied by a transfer from the origin company. */
public class RessuprimentoFiliaisJobTest extends HostTestSupport {

	@Test
	public void transfereOQueFaltaAoMinimoDaFilialERegistraOQueNaoHaNaOrigem() throws Throwable {
		// Minimum-stock mode with priority. Branch 2 needs 10 - 2 = 8 of product 10 and 5 - 0 = 5
		// of product 20. Origin company 1 holds 50 of product 10 and has no stock row for product
		// 20.
		sql(agendamentoVencido("{\"codEmp\":1,\"codModeloMov\":100,\"qtdDiasManterHistorico\":30,\"localOrigemSelecionado\":\"MAIOR_DISP\","
				+ "\"tipoRessuprimento\":\"ESTOQUE_MIN\",\"estoqueDisponivel\":\"PRIORIDADE\",\"utilizaReserva\":false}"),
				"INSERT INTO TGFRFD (NUAGENDAMENTO, TIPOAGE, SEQUENCIA, CODEMPDEST, CODLOCAL, CODMODDEST, CONSIDRESERVA, PRIORIDADE) VALUES (1, 'RES', 1, 2, 1, 101, 'N', 1)",
				"INSERT INTO TSIEMP (CODEMP, CODPARC) VALUES (1, 10), (2, 20)",
				"INSERT INTO TGFPAR (CODPARC) VALUES (10), (20)",
				"INSERT INTO TGFTOP (CODTIPOPER, DHALTER, TIPMOV, USARPRECOCUSTO) VALUES (1150, DATE '2020-01-01', 'T', 'N'), (1151, DATE '2020-01-01', 'C', 'N')",
				"INSERT INTO TGFTPV (CODTIPVENDA, DHALTER) VALUES (1, DATE '2020-01-01')",
				"INSERT INTO TGFCAB (NUNOTA, CODEMP, CODTIPOPER, DHTIPOPER, CODTIPVENDA, DHTIPVENDA, CODVEND) VALUES (100, 1, 1150, DATE '2020-01-01', 1, DATE '2020-01-01', 0), "
						+ "(101, 2, 1151, DATE '2020-01-01', 1, DATE '2020-01-01', 0)",
				"INSERT INTO TGFPRO (CODPROD, CODVOL, DECQTD, DECVLR) VALUES (10, 'UN', 0, 2), (20, 'UN', 0, 2)",
				"INSERT INTO TGFTAB (NUTAB, CODTAB, DTVIGOR) VALUES (1, 0, DATE '2020-01-01')",
				"INSERT INTO TGFEXC (NUTAB, CODPROD, CODLOCAL, CONTROLE, VLRVENDA) VALUES (1, 10, 1, ' ', 2.5)",
				"INSERT INTO TGFEST (CODEMP, CODPROD, CODLOCAL, CONTROLE, CODPARC, TIPO, ESTOQUE, ESTMIN) VALUES (1, 10, 1, ' ', 0, 'P', 50, 0), (2, 10, 1, ' ', 0, 'P', 2, 10), (2, 20, 1, ' ', 0, 'P', 0, 5)");
		call("RessuprimentoFiliaisJob.onSchedule", null);
		// Exit note 102 goes from company 1 to branch partner 20, and entry note 103 in company 2
		// comes from partner 10. Each carries 8 units from local 1 at 2.5, so 20.00.
		assertEquals(Arrays.asList("102:1:20:T:10:1:8:20.00", "103:2:10:C:10:1:8:20.00"),
				column("SELECT C.NUNOTA || ':' || C.CODEMP || ':' || C.CODPARC || ':' || C.TIPMOV || ':' || I.CODPROD || ':' || I.CODLOCALORIG || ':' || CAST(I.QTDNEG AS INT) || ':' || I.VLRTOT "
						+ "FROM TGFCAB C JOIN TGFITE I ON I.NUNOTA = C.NUNOTA ORDER BY C.NUNOTA"));
		// The history counts one exit document, one entry document, one product served and one not
		// served.
		assertEquals(Arrays.asList("1:1:1:1"), column("SELECT QTDDOCSSAIDA || ':' || QTDDOCSENTRADA || ':' || QTDPRODATEND || ':' || QTDPRODNAOATEND FROM TGFHRF"));
		assertEquals(Arrays.asList("102", "103"), column("SELECT NUNOTA FROM TGFRDP ORDER BY NUNOTA"));
		// Product 20 is logged with its needed 5 units because the origin has no stock of it.
		List<String> erros = column("SELECT CODPROD || ':' || CAST(QTDNECESSARIA AS INT) || ':' || MOTIVOERRO FROM TGFRDE");
		assertEquals(erros.toString(), 1, erros.size());
		assertTrue(erros.get(0), erros.get(0).startsWith("20:5:Não foi possível gerar pedido para o produto  20, pois não há disponibilidade"));
	}

	@Test
	public void repartePorProporcaoAFaltaEntreAsFiliaisComASazonalidadeAplicada() throws Throwable {
		// Maximum-stock mode with proportional sharing. Today's seasonality row adds 50 percent;
		// tomorrow's 100 does not apply yet.
		sql(agendamentoVencido("{\"codEmp\":1,\"codModeloMov\":100,\"qtdDiasManterHistorico\":0,\"localOrigemSelecionado\":\"MAIOR_DISP\","
				+ "\"tipoRessuprimento\":\"ESTOQUE_MAX\",\"estoqueDisponivel\":\"PROPORCIONAL\"}"),
				"INSERT INTO TGFRFD (NUAGENDAMENTO, TIPOAGE, SEQUENCIA, CODEMPDEST, CODLOCAL, CODMODDEST, PRIORIDADE) VALUES (1, 'RES', 1, 2, 1, 101, 1), (1, 'RES', 1, 3, 1, 101, 2)",
				"INSERT INTO TGFRSZ (NUAGENDAMENTOID, DTINIPER, DTFIMPER, QTDACRES) VALUES (1, TRUNC(SYSDATE), TRUNC(SYSDATE), 50), (1, TRUNC(SYSDATE) + 1, TRUNC(SYSDATE) + 1, 100)",
				"INSERT INTO TSIEMP (CODEMP, CODPARC) VALUES (1, 10), (2, 20), (3, 30)",
				"INSERT INTO TGFPAR (CODPARC) VALUES (10), (20), (30)",
				"INSERT INTO TGFTOP (CODTIPOPER, DHALTER, TIPMOV, USARPRECOCUSTO) VALUES (1150, DATE '2020-01-01', 'T', 'M'), (1151, DATE '2020-01-01', 'C', 'M')",
				"INSERT INTO TGFCAB (NUNOTA, CODEMP, CODTIPOPER, DHTIPOPER, CODVEND) VALUES (100, 1, 1150, DATE '2020-01-01', 0), (101, 2, 1151, DATE '2020-01-01', 0)",
				"INSERT INTO TGFPRO (CODPROD, CODVOL, DECQTD, DECVLR) VALUES (10, 'UN', 0, 2)",
				"INSERT INTO TGFEST (CODEMP, CODPROD, CODLOCAL, CONTROLE, CODPARC, TIPO, ESTOQUE, ESTMAX) VALUES (1, 10, 1, ' ', 0, 'P', 12, 0), (2, 10, 1, ' ', 0, 'P', 0, 4), (3, 10, 1, ' ', 0, 'P', 0, 12)");
		call("RessuprimentoFiliaisJob.onSchedule", null);
		// The targets become 4 × 1.5 = 6 and 12 × 1.5 = 18, so 24 in all against origin stock 12.
		// Branch 2 gets 12 × 6 / 24 = 3 and branch 3 gets 12 × 18 / 24 = 9, and each share yields
		// an exit from company 1 and an entry in the branch.
		assertEquals(Arrays.asList("1:20:3", "1:30:9", "2:10:3", "3:10:9"),
				column("SELECT C.CODEMP || ':' || C.CODPARC || ':' || CAST(I.QTDNEG AS INT) FROM TGFCAB C JOIN TGFITE I ON I.NUNOTA = C.NUNOTA ORDER BY C.CODEMP, C.CODPARC"));
		// TGFRDE records each branch's full need, 6 and 18, rather than what was left unserved.
		assertEquals(Arrays.asList("2:6", "3:18"), column("SELECT CODEMPDEST || ':' || CAST(QTDNECESSARIA AS INT) FROM TGFRDE ORDER BY CODEMPDEST"));
	}

	@Test
	public void falhaAoMontarAsTransferenciasDeUmaFilialNaoGeraAsDasOutrasERegistraOErro() throws Throwable {
		sql(agendamentoVencido("{\"codEmp\":1,\"codModeloMov\":100,\"qtdDiasManterHistorico\":0,\"localOrigemSelecionado\":\"MAIOR_DISP\","
				+ "\"tipoRessuprimento\":\"ESTOQUE_MIN\",\"estoqueDisponivel\":\"PRIORIDADE\"}"),
				"INSERT INTO TGFRFD (NUAGENDAMENTO, TIPOAGE, SEQUENCIA, CODEMPDEST, CODLOCAL, CODMODDEST, PRIORIDADE) VALUES (1, 'RES', 1, 2, 1, 101, 1), (1, 'RES', 1, 3, 1, 101, 2)",
				"INSERT INTO TSIEMP (CODEMP, CODPARC) VALUES (1, 10), (2, 20), (3, NULL)",
				"INSERT INTO TGFPAR (CODPARC) VALUES (10), (20)",
				"INSERT INTO TGFTOP (CODTIPOPER, DHALTER, TIPMOV, USARPRECOCUSTO) VALUES (1150, DATE '2020-01-01', 'T', 'N'), (1151, DATE '2020-01-01', 'C', 'N')",
				"INSERT INTO TGFCAB (NUNOTA, CODEMP, CODTIPOPER, DHTIPOPER, CODVEND) VALUES (100, 1, 1150, DATE '2020-01-01', 0), (101, 2, 1151, DATE '2020-01-01', 0)",
				"INSERT INTO TGFPRO (CODPROD, CODVOL, DECQTD, DECVLR) VALUES (10, 'UN', 0, 2)",
				"INSERT INTO TGFEST (CODEMP, CODPROD, CODLOCAL, CONTROLE, CODPARC, TIPO, ESTOQUE, ESTMIN) VALUES (1, 10, 1, ' ', 0, 'P', 50, 0), (2, 10, 1, ' ', 0, 'P', 2, 10), (3, 10, 1, ' ', 0, 'P', 0, 5)");
		call("RessuprimentoFiliaisJob.onSchedule", null);
		// Even branch 2's transfers are not written, so only the model notes 100 and 101 remain.
		assertEquals(Arrays.asList("100", "101"), column("SELECT NUNOTA FROM TGFCAB ORDER BY NUNOTA"));
		// The history row records zero documents and a non-null ERRO.
		assertEquals(Arrays.asList("0:0:TRUE"), column("SELECT QTDDOCSSAIDA || ':' || QTDDOCSENTRADA || ':' || (ERRO IS NOT NULL) FROM TGFHRF"));
	}

	/** The resupply schedule 1, due since yesterday, with its configuration as the screen saves it (Base64 of the JSON). */
	private static String agendamentoVencido(String configJson) throws Exception {
		// Sequence 1 and TIPOAGE 'RES' must match the TGFRFD rows that each test inserts for the
		// same schedule.
		return "INSERT INTO TSIAGT (NUAGENDAMENTO, TIPOAGE, SEQUENCIA, ATIVO, DHPROXEXEC, CONFIG) VALUES (1, 'RES', 1, 'S', SYSDATE - 1, '"
				+ Base64.getEncoder().encodeToString(configJson.getBytes("UTF-8")) + "')";
	}
}

/*
 * Tests for the PagamentoFreteOCSP service through JSON bodies sent to ServiceDispatcher. One test
 * lists the carrier's freight by load order and by scheduled note. It then settles the freight
 * against a receipt, checks the split and cost-centre apportionment, undoes the settlement, and
 * settles once more with only the carrier given. failureJson turns a failing dispatch into its
 * root message so that refusals can be compared as text.
 */
package br.com.meldaria.mgecomercial.model.facades;

import static org.junit.Assert.assertEquals;

import br.com.meldaria.ws.HostTestSupport;
import br.com.meldaria.ws.ServiceDispatcher;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;

import org.junit.Test;

/** PagamentoFreteOCSP from the host's start: the carrier's freight by load order, its settlement against a receipt, and its undoing. */
public class PagamentoFreteOCSPBeanTest extends HostTestSupport {

	/**
	 * Gson's JsonParser.parseString is lenient, so the single-quoted JSON written throughout this
	 * test is accepted.
	 */
	private JsonObject json(String target, String body) throws Throwable {
		return ServiceDispatcher.dispatch(target, JsonParser.parseString(body).getAsJsonObject()).getJsonResponse();
	}

	/**
	 * Builds the settlement of load order 100 for head partner 20 against receipt 50, dated today
	 * in dd/MM/yyyy. Only vlrAcerto varies: totFrete 100 is notes 1 and 2 (60 + 40), and totFinan
	 * 30 is receipt 50.
	 */
	private String acerto(String vlrAcerto) {
		String hoje = new SimpleDateFormat("dd/MM/yyyy").format(new Date());
		return "{'data': {'selectedFretesOC': [{'CODEMP': 1, 'ORDEMCARGA': 100, 'CODPARCMATRIZ': 20}], 'selectedFrete': [{'NUFIN': 50}], 'selectedAbastec': [], 'selectedFretesPautado': [],"
				+ " 'totFrete': 100, 'totFinan': 30, 'vlrAcerto': " + vlrAcerto + ", 'dtNeg': '" + hoje + "', 'dtVecto': '" + hoje + "', 'nuNota': 555, 'serie': '1',"
				+ " 'codParcMatriz': 20, 'codEmp': 1, 'codNat': 10, 'codTipOper': 500, 'codTipOperBaixa': 600, 'codTipOperBaixaRec': 700, 'empresa': 1}}";
	}

	/**
	 * Settles, checks the records it writes, undoes it, and settles again keyed by carrier.
	 */
	@Test
	public void acertoDosFretesDaOrdemDeCargaContraAReceitaDoTransportadorEDesfeito() throws Throwable {
		// TSIPAR points the fuel TOP at 800. Notes 1 and 2 belong to load order 100, with freight
		// 60 and 40 in cost centres 10 and 20. Note 3 has no load order and freight 25. Financial
		// 50 is a receipt (RECDESP 1) of 30.
		sql("INSERT INTO TSIPAR (CHAVE, CODUSU, TIPO, INTEIRO) VALUES ('com.top.financeiro.abastecimento', 0, 'I', 800)", "INSERT INTO TSIEMP (CODEMP, RAZAOSOCIAL) VALUES (1, 'MATRIZ')",
				"INSERT INTO TGFEMP (CODEMP) VALUES (1)", "INSERT INTO TGFPAR (CODPARC, NOMEPARC, CODPARCMATRIZ) VALUES (20, 'TRANSPORTES', 20)",
				"INSERT INTO TGFTOP (CODTIPOPER, DHALTER, TIPMOV, ATIVO) VALUES (1100, DATE '2020-01-01', 'V', 'S')", "INSERT INTO TGFTOP (CODTIPOPER, DHALTER, TIPMOV, ATIVO, CODMODDOC) VALUES (500, DATE '2020-01-01', 'I', 'S', 57)",
				"INSERT INTO TGFTOP (CODTIPOPER, DHALTER, TIPMOV, ATIVO) VALUES (600, DATE '2020-01-01', 'G', 'S')", "INSERT INTO TGFTOP (CODTIPOPER, DHALTER, TIPMOV, ATIVO) VALUES (700, DATE '2020-01-01', 'R', 'S')",
				"INSERT INTO TGFTOP (CODTIPOPER, DHALTER, TIPMOV, ATIVO) VALUES (800, DATE '2020-01-01', 'I', 'S')",
				"INSERT INTO TGFORD (CODEMP, ORDEMCARGA, DTINIC, CODPARCTRANSP) VALUES (1, 100, CURRENT_DATE, 20)",
				"INSERT INTO TGFCAB (NUNOTA, CODEMP, CODPARCTRANSP, ORDEMCARGA, CODTIPOPER, DHTIPOPER, STATUSNOTA, VLRFRETE, CODCENCUS) VALUES (1, 1, 20, 100, 1100, DATE '2020-01-01', 'L', 60, 10)",
				"INSERT INTO TGFCAB (NUNOTA, CODEMP, CODPARCTRANSP, ORDEMCARGA, CODTIPOPER, DHTIPOPER, STATUSNOTA, VLRFRETE, CODCENCUS) VALUES (2, 1, 20, 100, 1100, DATE '2020-01-01', 'L', 40, 20)",
				"INSERT INTO TGFCAB (NUNOTA, CODEMP, CODPARCTRANSP, CODTIPOPER, DHTIPOPER, DTNEG, STATUSNOTA, VLRFRETE) VALUES (3, 1, 20, 1100, DATE '2020-01-01', CURRENT_DATE, 'L', 25)",
				"INSERT INTO TGFFIN (NUFIN, CODEMP, CODPARC, RECDESP, VLRDESDOB, VLRLIQUIDO) VALUES (50, 1, 20, 1, 30, 30)");
		// The empty loadRecordsRequest is replaced below to add a criterion, or sent as is.
		String filtro = "{'codEmp': 1, 'parcMatriz': 20, 'loadRecordsRequest': {}}";
		// The criterion VLRFRETE > 50 keeps note 1 (60) and drops note 2 (40), so the single row
		// of order 100 shows 60.
		JsonArray oc = json("PagamentoFreteOCSP.getFretesPorOC", filtro.replace("{}", "{'criteria': {'expression': 'TGFCAB.VLRFRETE > ?', 'parameters': [{'type': 'F', 'value': '50'}]}}"))
				.getAsJsonArray("records").get(0).getAsJsonArray();
		assertEquals("100:1:60", oc.get(2) + ":" + oc.get(10) + ":" + oc.get(13));
		// Note 3, which has no load order, is the first scheduled-freight record.
		assertEquals(3, json("PagamentoFreteOCSP.getFretesPautados", filtro).getAsJsonArray("records").get(0).getAsJsonArray().get(0).getAsInt());

		// 40 is more than the 30 of the receipt, so the settlement is refused.
		assertEquals("O valor do acerto não pode ser maior que o valor dos fretes ou financeiros.", failureJson("PagamentoFreteOCSP.acertar", acerto("40")));
		// 30 equals totFinan and is accepted.
		json("PagamentoFreteOCSP.acertar", acerto("30"));
		// the expense of 100 is split: 30 settled against the receipt of 30, 70 left open, apportioned by the notes' freight
		assertEquals(Arrays.asList("50:1:30:S", "51:-1:-70.00:N", "52:-1:-30.00:S"), column("SELECT NUFIN || ':' || RECDESP || ':' || VLRLIQUIDO || ':' || CASE WHEN DHBAIXA IS NULL THEN 'N' ELSE 'S' END FROM TGFFIN ORDER BY NUFIN"));
		// The open 70 (NUFIN 51) is apportioned 60% and 40% by the notes' freight of 60 and 40.
		assertEquals(Arrays.asList("10:60.0000", "20:40.0000"), column("SELECT CODCENCUS || ':' || PERCRATEIO FROM TGFRAT WHERE NUFIN = 51 ORDER BY 1"));
		// The settled 30 (NUFIN 52) gets the same 60/40 apportionment.
		assertEquals(Arrays.asList("10:60.0000", "20:40.0000"), column("SELECT CODCENCUS || ':' || PERCRATEIO FROM TGFRAT WHERE NUFIN = 52 ORDER BY 1"));
		// A settled load order is no longer offered.
		assertEquals(0, json("PagamentoFreteOCSP.getFretesPorOC", filtro).get("total").getAsInt());
		// Filtering by settlement number 1 finds the settled order again.
		assertEquals(1, json("PagamentoFreteOCSP.getFretesPorOC", "{'nuAcerto': 1, 'loadRecordsRequest': {}}").get("total").getAsInt());

		// Undoing removes the split and reopens the receipt.
		json("PagamentoFreteOCSP.desfazerAcerto", "{'nuAcerto': 1}");
		// Only receipt 50 is left, unsettled, and TGFFRE and TGFRAT together count 0 rows.
		assertEquals(Arrays.asList("50:N:0"), column("SELECT NUFIN || ':' || CASE WHEN DHBAIXA IS NULL THEN 'N' ELSE 'S' END || ':' || (SELECT COUNT(*) FROM TGFFRE) + (SELECT COUNT(*) FROM TGFRAT) FROM TGFFIN"));
		// After the undo the load order is offered again.
		assertEquals(1, json("PagamentoFreteOCSP.getFretesPorOC", filtro).get("total").getAsInt());

		// with only the carrier, and no head partner, the load order is settled as well
		json("PagamentoFreteOCSP.acertar", acerto("30").replace("'codParcMatriz': 20", "'codParcTransp': 20"));
		// The carrier-only settlement also takes the order off the list.
		assertEquals(0, json("PagamentoFreteOCSP.getFretesPorOC", filtro).get("total").getAsInt());
	}

	/**
	 * Returns null when the dispatch succeeds, otherwise the message of the root cause found by
	 * ServiceDispatcher.rootOf.
	 */
	private String failureJson(String target, String body) {
		try {
			json(target, body);
			return null;
		} catch (Throwable e) {
			return ServiceDispatcher.rootOf(e).getMessage();
		}
	}
}

/*
 * Runs several smaller services through the dispatcher, each test on its own seeded database. They
 * cover seasonality edits and removal, depreciation deletion, e-mail configuration lookup,
 * commission argument checks, consolidation scheduling, salesman flex balance advances and expense
 * apportionment. Most calls go through the base class's XML helpers. The consolidation info and
 * apportionment services are dispatched directly to read JSON responses, the latter through the
 * local json helper.
 */
package br.com.meldaria.mgecomercial.model.facades;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import br.com.meldaria.ws.HostTestSupport;
import br.com.meldaria.ws.ServiceDispatcher;

import com.google.gson.JsonObject;
import com.meldaria.util.XMLUtils;

import java.util.Arrays;

import org.jdom.Element;

import org.junit.Test;

/** Smaller jobs from the host's start. */
public class SmallJobsTest extends HostTestSupport {

	@Test
	public void sazonalidadeIncluiAlteraERemovePorProduto() throws Throwable {
		// Product 1 starts with a 5 percent row whose OBSERVACAO is antiga.
		sql("INSERT INTO TGFSAZ (CODPROD, CODTIPSAZ, DTINICIO, DTFIM, PERCENTUAL, OBSERVACAO) VALUES (1, 1, DATE '2024-01-01', DATE '2024-01-31', 5, 'antiga')");
		// Product 1's row is changed to 7 percent without an observation, and products 2 and 3 are
		// inserted. The expected null shows that the omitted OBSERVACAO is cleared, not kept.
		call("CadastroSazonalidadeSP.confirmaAlteracoes", "<requestBody><sazonalidades>"
				+ "<s CODPROD='1' CODTIPSAZ='1' DTINICIO='01/01/2024' DTFIM='15/01/2024' PERCENTUAL='7'/>"
				+ "<s CODPROD='2' CODTIPSAZ='1' DTINICIO='01/02/2024' DTFIM='28/02/2024' PERCENTUAL='3' OBSERVACAO='nova'/>"
				+ "<s CODPROD='3' CODTIPSAZ='1' DTINICIO='01/02/2024' DTFIM='28/02/2024' PERCENTUAL='4'/></sazonalidades></requestBody>");
		assertEquals(Arrays.asList("1:7:null", "2:3:nova", "3:4:null"), column("SELECT CODPROD || ':' || CAST(PERCENTUAL AS INT) || ':' || COALESCE(OBSERVACAO, 'null') FROM TGFSAZ ORDER BY CODPROD"));
		// Removal is by type 1 and the listed products, leaving only product 2.
		call("CadastroSazonalidadeSP.removerSazonalidades", "<requestBody><sazonalidades CODTIPSAZ='1'><s CODPROD='1'/><s CODPROD='3'/></sazonalidades></requestBody>");
		assertEquals(Arrays.asList("2"), column("SELECT CODPROD FROM TGFSAZ"));
	}

	@Test
	public void excluirDepreciacaoRecusaBemContabilizadoERemoveOsDemais() throws Throwable {
		// B1's March D row is in batch 55. B2 has February and March D rows, a March E row and a
		// March balance row.
		sql("INSERT INTO TCIMOV (CODPROD, CODBEM, REFERENCIA, TIPMOV, CODEMP, NUMLOTE) VALUES (1, 'B1', DATE '2024-03-01', 'D', 1, 55)",
				"INSERT INTO TCIMOV (CODPROD, CODBEM, REFERENCIA, TIPMOV) VALUES (1, 'B2', DATE '2024-02-01', 'D')",
				"INSERT INTO TCIMOV (CODPROD, CODBEM, REFERENCIA, TIPMOV) VALUES (1, 'B2', DATE '2024-03-01', 'D')",
				"INSERT INTO TCIMOV (CODPROD, CODBEM, REFERENCIA, TIPMOV) VALUES (1, 'B2', DATE '2024-03-01', 'E')",
				"INSERT INTO TCISAL (CODPROD, CODBEM, REFERENCIA) VALUES (1, 'B2', DATE '2024-03-01')");
		// Deleting B1 from 01/01/2024 reaches the batched March row, so the error names batch 55.
		String erro = failure("FichaPatrimonialSP.excluirDepreciacao", "<requestBody><params><CODPROD>1</CODPROD><CODBEM>B1</CODBEM><REFERENCIA>01/01/2024</REFERENCIA></params></requestBody>");
		assertTrue(erro, erro.contains("Lote: 55"));
		// B2 is deleted from 01/03/2024.
		call("FichaPatrimonialSP.excluirDepreciacao", "<requestBody><params><CODPROD>1</CODPROD><CODBEM>B2</CODBEM><REFERENCIA>01/03/2024</REFERENCIA></params></requestBody>");
		// B2's February D row and its E row remain, so only D rows from the reference date onward
		// are removed; B1 is untouched.
		assertEquals(Arrays.asList("B1:D", "B2:D", "B2:E"), column("SELECT CODBEM || ':' || TIPMOV FROM TCIMOV ORDER BY CODBEM, REFERENCIA, TIPMOV"));
		// B2's March balance row is removed along with its movement.
		assertEquals(Arrays.asList("0"), column("SELECT COUNT(*) FROM TCISAL"));
	}

	@Test
	public void consultarNotasExigeConfiguracaoGravada() throws Throwable {
		// With no TSICFG row, the lookup fails with the missing-configuration message.
		assertTrue(failure("ConfiguracaoEmailReciverSP.consultarNotas", null).startsWith("Não foi localizado configuração"));
		// The configuration is stored under user 0 as XML in CONFIG.
		sql("INSERT INTO TSICFG (CHAVE, CODUSU, CONFIG) VALUES ('br.com.meldaria.ConfiguracaoEmail.conf', 0, '<config servidor=\"x\"/>')");
		assertNull(failure("ConfiguracaoEmailReciverSP.consultarNotas", null));
		// Removal deletes the stored row, leaving TSICFG empty.
		call("ConfiguracaoEmailReciverSP.removerConfiguracao", null);
		assertEquals(Arrays.asList("0"), column("SELECT COUNT(*) FROM TSICFG"));
	}

	@Test
	public void calcularComissaoRecusaVendedoresIncompativeisENotasAusentes() throws Throwable {
		// VENDEDOR_ITEM and VENDEDOR_NOTA are refused when combined.
		assertTrue(failure("ComissaoFormulaSP.calcularComissao", "<requestBody><params><vendedor>VENDEDOR_ITEM</vendedor><vendedor>VENDEDOR_NOTA</vendedor><nunota>1</nunota></params></requestBody>")
				.contains("não pode ser combinado"));
		// Without any nunota the calculation refuses to run.
		assertTrue(failure("ComissaoFormulaSP.calcularComissao", "<requestBody><params><vendedor>VENDEDOR_NOTA</vendedor></params></requestBody>").contains("ao menos uma nota"));
		assertNull(failure("ComissaoFormulaSP.recalcularComissao", "<requestBody><params><vendedor>VENDEDOR_NOTA</vendedor><nunota>1</nunota><zerarComissoes/></params></requestBody>"));
	}

	@Test
	public void consolidacaoExecutarAgoraEInvalidarLimpamAsDatasDaConfiguracao() throws Throwable {
		// Configuration 3 groups by partner only and has both its last and next run times set.
		sql("INSERT INTO TGFCMV (CODCONFIG, AGRUPAPARC, AGRUPAVENDEDOR, AGRUPACENCUS, AGRUPANATUREZA, AGRUPAPROJETO, AGRUPATOP, AGRUPALOCAL, AGRUPASUBTIPVEN, DHULTEXEC, DHPROXEXEC, TIPCONFIG) VALUES (3, 'S', 'N', 'N', 'N', 'N', 'N', 'N', 'N', TIMESTAMP '2024-05-01 10:00:00', TIMESTAMP '2024-05-02 10:00:00', 1)");
		String param = "<requestBody><param consolidacao='3' CODCONFIG='3'/></requestBody>";
		// Dispatched directly because this answer is read as JSON rather than as a body element.
		JsonObject info = ServiceDispatcher.dispatch("ConsolidadorGerenteOnlineSP.getInfoConsolidacao", XMLUtils.stringToElement(param)).getJsonResponse();
		// dhultexec comes back formatted as dd/MM/yyyy HH:mm:ss.
		assertEquals("01/05/2024 10:00:00", info.get("dhultexec").getAsString());
		assertEquals("S", info.get("agrupaParc").getAsString());
		call("ConsolidadorGerenteOnlineSP.executarAgora", param);
		call("ConsolidadorGerenteOnlineSP.invalidarConsolidacao", param);
		// After both calls, DHULTEXEC and DHPROXEXEC are null. COALESCE turns null into text so
		// the check can see it.
		assertEquals(Arrays.asList("null:null"), column("SELECT COALESCE(CAST(DHULTEXEC AS VARCHAR), 'null') || ':' || COALESCE(CAST(DHPROXEXEC AS VARCHAR), 'null') FROM TGFCMV"));
	}

	@Test
	public void saldoFlexParcelaConfirmaEConsultaOAdiantamento() throws Throwable {
		// Integer parameter 9; the expected rows below put the debit parcels on salesman 9.
		sql("INSERT INTO TSIPAR (CHAVE, CODUSU, TIPO, INTEIRO) VALUES ('codigo.vendedor.acumulara.vlrretencao', 0, 'I', 9)");
		// Generates an advance of 100 for salesman 7, in three parcels 30 days apart.
		Element parcelas = call("AjustedeSaldoFlexdeVendedoresSP.gerarParcelasAdiantamentoSaldoFlex",
				"<requestBody><adiantamentoSaldo codvend='7' vlrAdiantamento='100' formaDesconto='2' dtCredito='01/03/2024' dtDebito='10/03/2024' parcela='3' intDias='30'/></requestBody>").getChild("adiantamentos");
		// The generated list is renamed so it can be sent back as the confirmation's
		// adiantamentosSaldo input.
		parcelas.setName("adiantamentosSaldo");
		call("AjustedeSaldoFlexdeVendedoresSP.confirmarParcelasAdiantamentoSaldoFlex", "<requestBody>" + XMLUtils.elementToString(parcelas) + "</requestBody>");
		// Confirmation writes a credit of 100 to salesman 7 at sequence 0 and three debits of
		// 33.33, which is 100 split in three and rounded to two places.
		assertEquals(Arrays.asList("0:7:1:100.00", "1:9:-1:33.33", "2:9:-1:33.33", "3:9:-1:33.33"), column("SELECT SEQUENCIA || ':' || CODVEND || ':' || SINAL || ':' || VALOR FROM TGFASA ORDER BY SEQUENCIA"));
		Element adiantamento = call("AjustedeSaldoFlexdeVendedoresSP.getAdiantamento", "<requestBody><adiantamentoSaldo nuadiant='1'/></requestBody>").getChild("adiantamentoSaldo");
		assertEquals("3:30:10/03/2024", adiantamento.getAttributeValue("parcelas") + ":" + adiantamento.getAttributeValue("intervalo") + ":" + adiantamento.getAttributeValue("dtDebito"));
		// ANA's balance rises by 30, while BIA's difference is 0.
		call("AjustedeSaldoFlexdeVendedoresSP.gerarAdiantamentoSaldoFlex", "<requestBody><ajusteSaldo formaDesconto='S' dtCredito='01/06/2024' dtDebito='30/06/2024'><vendedores>"
				+ "<v CODVEND='8' APELIDO='ANA' SALDODISP='50' SALDONOVO='80' DIFERENCA='30'/><v CODVEND='5' APELIDO='BIA' SALDODISP='40' SALDONOVO='40' DIFERENCA='0'/></vendedores></ajusteSaldo></requestBody>");
		// Advance 2 holds only ANA: a credit of the 30 difference and a debit of the new balance
		// of 80. BIA, with no difference, gets no rows.
		assertEquals(Arrays.asList("0:8:1:30", "1:8:-1:80"), column("SELECT SEQUENCIA || ':' || CODVEND || ':' || SINAL || ':' || CAST(VALOR AS INT) FROM TGFASA WHERE NUADIANT = 2 ORDER BY SEQUENCIA"));
	}

	/**
	 * Dispatches a JSON body and returns the JSON response. Gson's parseString reads leniently, so
	 * the single-quoted bodies below are accepted.
	 */
	private JsonObject json(String target, String body) throws Throwable {
		return ServiceDispatcher.dispatch(target, com.google.gson.JsonParser.parseString(body).getAsJsonObject()).getJsonResponse();
	}

	@Test
	public void rateioDespesaSoConcluiComValoresEAlternaOStatus() throws Throwable {
		// Item 1 of note 500 is linked to asset B1 of product 10.
		sql("INSERT INTO TGFTOP (CODTIPOPER, DHALTER) VALUES (1, DATE '2020-01-01')", "INSERT INTO TGFCAB (NUNOTA, CODTIPOPER, DHTIPOPER) VALUES (500, 1, DATE '2020-01-01')",
				"INSERT INTO TGFITE (NUNOTA, SEQUENCIA) VALUES (500, 1)", "INSERT INTO TCIBEM (CODBEM, CODPROD) VALUES ('B1', 10)", "INSERT INTO TCIBNF (CODBEM, CODPROD, NUNOTA, SEQUENCIA) VALUES ('B1', 10, 500, 1)");
		// Saving expense note 55 creates apportionment 1.
		assertEquals(1, json("RateioDespesaSP.salvarNota", "{'itenSelected': 55}").getAsJsonObject("returnToMsg").get("NURATEIO").getAsInt());
		assertEquals("B2", json("RateioDespesaSP.salvarBens", "{'nuRateio': 1, 'pecas': [{'codBem': 'B1', 'codProd': 10}, {'codBem': 'B2', 'codProd': 10}]}").get("bem").getAsString());
		try {
			// Concluding before any TCIDIBI value is set must throw. fail raises an
			// AssertionError, which the Exception catch does not swallow.
			json("RateioDespesaSP.concluirRateio", "{'nuRateio': 1}");
			fail();
		} catch (Exception e) {
			assertTrue(e.getMessage().contains("não possuem valores"));
		}
		sql("UPDATE TCIDIBI SET VLRRATEIO = 10");
		// Each conclude call toggles the status, first to C and then back to P, as the stored
		// STATUSRATEIO confirms.
		assertEquals("C", json("RateioDespesaSP.concluirRateio", "{'nuRateio': 1}").get("statusRateio").getAsString());
		assertEquals("P", json("RateioDespesaSP.concluirRateio", "{'nuRateio': 1}").get("statusRateio").getAsString());
		assertEquals(Arrays.asList("55:P"), column("SELECT NUNOTADESP || ':' || STATUSRATEIO FROM TCIDIB"));
	}
}

/*
 * Drives the load-formation service through its host entry points against a small database of two
 * sale notes in one load order, and checks the results both in the returned XML and in the tables.
 * Each test first seeds the shared data with notas() and may add parameters or rows of its own.
 * Calls within a test run in order, so a later check can rely on rows written by an earlier call.
 * Failures are read as message strings and matched by their text.
 */
package br.com.meldaria.mgecomercial.model.facades;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import br.com.meldaria.ws.HostTestSupport;

import java.util.Arrays;

import org.jdom.Element;
import org.junit.Test;

/** FormacaoCargaSP from the host's start. */
public class FormacaoCargaSPBeanTest extends HostTestSupport {

	/** Company 1 in city 1; notes 100 (partner 5, city 2, street B) and 101 (partner 6, city 1, street A) in load order 3. */
	private void notas() throws Exception {
		// The three logical parameters switch company freight and per-company taxes off and
		// delivery sequence by city on. Both notes share operation type 3200, movement 'V' and
		// status 'L', so they differ only by partner, and through the partner by city and street.
		sql("INSERT INTO TSIPAR (CHAVE, CODUSU, TIPO, LOGICO) VALUES ('com.despreza.empresa.frete', 0, 'L', 'N')", "INSERT INTO TSIPAR (CHAVE, CODUSU, TIPO, LOGICO) VALUES ('com.impostos.por.empresa', 0, 'L', 'N')",
				"INSERT INTO TSIPAR (CHAVE, CODUSU, TIPO, LOGICO) VALUES ('com.sequencia.entrega.por.cidade', 0, 'L', 'S')",
				"INSERT INTO TSICID (CODCID, NOMECID) VALUES (1, 'SEDE')", "INSERT INTO TSICID (CODCID, NOMECID) VALUES (2, 'OUTRA')", "INSERT INTO TSIEND (CODEND, TIPO, NOMEEND) VALUES (7, 'RUA', 'B')",
				"INSERT INTO TSIEND (CODEND, TIPO, NOMEEND) VALUES (8, 'RUA', 'A')", "INSERT INTO TSIEMP (CODEMP, CODCID, NOMEFANTASIA) VALUES (1, 1, 'MATRIZ')",
				"INSERT INTO TGFORD (CODEMP, ORDEMCARGA) VALUES (1, 3)", "INSERT INTO TGFPAR (CODPARC, NOMEPARC, CODCID, CODEND, NUMEND) VALUES (5, 'ANA', 2, 7, '1')",
				"INSERT INTO TGFPAR (CODPARC, NOMEPARC, CODCID, CODEND, NUMEND) VALUES (6, 'BETO', 1, 8, '2')",
				"INSERT INTO TGFTOP (CODTIPOPER, DHALTER, TIPMOV) VALUES (3200, TIMESTAMP '2020-01-01 00:00:00', 'V')",
				"INSERT INTO TGFCAB (NUNOTA, NUMNOTA, CODEMP, CODPARC, ORDEMCARGA, TIPMOV, STATUSNOTA, CODTIPOPER, DHTIPOPER, VLRNOTA) VALUES (100, 10, 1, 5, 3, 'V', 'L', 3200, TIMESTAMP '2020-01-01 00:00:00', 50)",
				"INSERT INTO TGFCAB (NUNOTA, NUMNOTA, CODEMP, CODPARC, ORDEMCARGA, TIPMOV, STATUSNOTA, CODTIPOPER, DHTIPOPER, VLRNOTA) VALUES (101, 11, 1, 6, 3, 'V', 'L', 3200, TIMESTAMP '2020-01-01 00:00:00', 70)");
	}

	/**
	 * The same seeded load goes through sequencing, the city check and the grid search, in that
	 * order.
	 */
	@Test
	public void sequenciaDeCargaPorCidadeEOrdemQueNaoMisturaCidades() throws Throwable {
		notas();
		Element notas = call("FormacaoCargaSP.calculaSequenciaCarga", "<requestBody><notas><nota nuNota='100' index='0'/><nota nuNota='101' index='1'/></notas></requestBody>").getChild("notas");
		Element primeira = (Element) notas.getChildren().get(0);
		// The first returned note keeps its request index 0, which is note 100, and is expected to
		// get seqCarga 10.
		assertEquals("0:10", primeira.getAttributeValue("index") + ":" + primeira.getAttributeValue("seqCarga"));

		String erro = failure("FormacaoCargaSP.validarEmpresaFretesCidade", "<requestBody><ordemCarga CODEMP='1' ORDEMCARGA='3'/></requestBody>");
		// The check fails because note 101's partner is in city 1, the company's own city, while
		// note 100's partner is in city 2.
		assertTrue(erro, erro.contains("misturar cidade da empresa com outras cidades"));

		Element grid = call("FormacaoCargaSP.buscaNotasFormacaoCarga", "<requestBody><formacaoCarga endPrincipal='true'/></requestBody>").getChild("ordensCarga");
		assertEquals(2, grid.getChildren().size());
		// The address is built from partner 5's street type and name followed by its number: 'RUA'
		// and 'B', then ', 1'.
		assertEquals("RUA B, 1", ((Element) grid.getChildren().get(0)).getChildText("ENDERECO"));
	}

	/**
	 * Three TGWREV rows for note 100 stand for the volumes counted in the warehouse. The request
	 * sends QTDVOL 1, yet the stored value is expected to become 3, the row count. The excess-load
	 * block parameter is set to 'N' for this run.
	 */
	@Test
	public void confirmaAlteracoesNotasOCTomaOsVolumesContadosNoWms() throws Throwable {
		notas();
		sql("INSERT INTO TSIPAR (CHAVE, CODUSU, TIPO, LOGICO) VALUES ('com.rotina.bloquear.excesso.carga', 0, 'L', 'N')", "INSERT INTO TGWREV (NUNOTA) VALUES (100), (100), (100)");
		call("FormacaoCargaSP.confirmaAlteracoesNotasOC", "<requestBody><notas><nota><NUNOTA>100</NUNOTA><ORDEMCARGA>3</ORDEMCARGA><QTDVOL>1</QTDVOL></nota></notas></requestBody>");
		assertEquals("3", column("SELECT QTDVOL FROM TGFCAB WHERE NUNOTA = 100").get(0));
	}

	@Test
	public void notasCN48PorParceiroDoPerfilLigadasUmaVezASuasNotasEDistanciaIncluida() throws Throwable {
		notas();
		// Setting SEQCARGA to NUNOTA - 99 gives notes 100 and 101 the sequences 1 and 2. AD_QTDCX
		// 4 and 6 are the box counts the generated notes later carry. Partner 6 is both the
		// order's destination and the only partner tied to profile 4, the profile the cn48
		// parameter names.
		sql("INSERT INTO TSIPAR (CHAVE, CODUSU, TIPO, INTEIRO) VALUES ('com.modelo.nota.saida.caixas.cn48', 0, 'I', 900), ('com.codprod.caixas.cn48', 0, 'I', 77), ('com.codperfil.caixas.cn48', 0, 'I', 4)",
				"UPDATE TGFORD SET CODPARCDEST = 6, CODPARCTRANSP = 5, DTPREVSAIDA = TIMESTAMP '2026-12-10 00:00:00'", "UPDATE TGFTOP SET CODMODDOC = 55", "INSERT INTO TGFPPA (CODPARC, CODCONTATO, CODTIPPARC) VALUES (6, 1, 4)",
				"UPDATE TGFCAB SET SEQCARGA = NUNOTA - 99", "INSERT INTO TGFPRO (CODPROD, DESCRPROD, CODVOL) VALUES (77, 'CAIXA', 'CX')",
				"INSERT INTO TGFCAB (NUNOTA, CODEMP, CODPARC, TIPMOV, CODTIPOPER, DHTIPOPER, CODTIPVENDA) VALUES (900, 1, 5, 'V', 3200, TIMESTAMP '2020-01-01 00:00:00', 10)",
				"INSERT INTO TGFTPV (CODTIPVENDA, DHALTER) VALUES (10, TIMESTAMP '2020-01-01 00:00:00')", "INSERT INTO TGFITE (NUNOTA, SEQUENCIA, CODPROD, QTDNEG, AD_QTDCX) VALUES (100, 1, 77, 4, 4), (101, 1, 77, 6, 6)");
		String cn48 = "<requestBody><ordensCarga gerarPorParceiro='true'><ordemCarga CODEMP='1' ORDEMCARGA='3' TIPMOV='V'/></ordensCarga></requestBody>";
		call("FormacaoCargaSP.gerarNotasCN48", cn48);
		// Each source note gets its own generated note, linked once with type 'CN48': 901 to 100
		// and 902 to 101. Both are billed to partner 6, even though note 100's partner is 5, and
		// each has an item quantity equal to its source's box count.
		assertEquals(Arrays.asList("901:100:6:4", "902:101:6:6"), column("SELECT L.NUNOTA || ':' || L.NUNOTAORIG || ':' || C.CODPARC || ':' || CAST(I.QTDNEG AS INT) FROM TGFCABLIG L JOIN TGFCAB C ON C.NUNOTA = L.NUNOTA JOIN TGFITE I ON I.NUNOTA = L.NUNOTA WHERE L.TIPO = 'CN48' ORDER BY 1"));
		// A second run with the same request is expected to fail, naming note 901 as already
		// generated.
		assertTrue(failure("FormacaoCargaSP.gerarNotasCN48", cn48).contains("Já existe uma nota gerada de número único 901"));

		call("FormacaoCargaSP.incluiDistancia", "<requestBody><distancia CODPARCORIG='5' CODPARCDEST='6' CODCIDORIG='2' CODCIDDEST='1' DISTANCIA='120'/></requestBody>");
		// The distance is stored as a single row keyed by origin partner 5 and destination partner
		// 6, with 120 as its value.
		assertEquals(Arrays.asList("5:6:120"), column("SELECT CODPARCORIG || ':' || CODPARCDEST || ':' || CAST(DISTANCIA AS INT) FROM TGFRCA"));
	}
}

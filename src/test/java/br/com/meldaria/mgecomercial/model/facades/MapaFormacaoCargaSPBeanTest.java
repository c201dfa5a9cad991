/*
 * Exercises the load-formation map service against data seeded through sql(). notas() sets up one
 * company, one partner with a full address, load orders 0 and 10, and two notes: 100 on order 10
 * and 101 with no order. Each test calls notas() first. call() sends an XML request body to a
 * named service method, and the tests read the returned JDOM tree; column() reads table state back
 * after a write. The map, the notes grid and the move-notes action are checked in turn.
 */
package br.com.meldaria.mgecomercial.model.facades;

import static org.junit.Assert.assertEquals;

import br.com.meldaria.ws.HostTestSupport;

import java.util.Arrays;

import org.jdom.Element;
import org.junit.Test;

/** MapaFormacaoCargaSP from the host's start. */
public class MapaFormacaoCargaSPBeanTest extends HostTestSupport {

	/** Company 1 dispatches load order 10 with note 100 for partner 5; note 101 of partner 5 has no load order yet. */
	private void notas() throws Exception {
		// Load order 0 exists with no departure. Note 101 leaves ORDEMCARGA unset, and the map
		// reports it as SEM-OC rather than under order 0.
		sql("INSERT INTO TSIUFS (CODUF, UF) VALUES (35, 'SP')", "INSERT INTO TSICID (CODCID, NOMECID, UF) VALUES (2, 'CAMPINAS', 35)", "INSERT INTO TSIBAI (CODBAI, NOMEBAI) VALUES (3, 'CENTRO')",
				"INSERT INTO TSIEND (CODEND, TIPO, NOMEEND) VALUES (4, 'RUA', 'RUA DAS FLORES')", "INSERT INTO TSIEMP (CODEMP, RAZAOSOCIAL) VALUES (1, 'MATRIZ')",
				"INSERT INTO TGFPAR (CODPARC, NOMEPARC, CODEND, NUMEND, CODBAI, CODCID, CEP, LATITUDE, LONGITUDE) VALUES (5, 'CLIENTE', 4, '10', 3, 2, '13000-000', '-22.9', '-47.0')",
				"INSERT INTO TGFORD (CODEMP, ORDEMCARGA, DTPREVSAIDA) VALUES (1, 0, NULL)", "INSERT INTO TGFORD (CODEMP, ORDEMCARGA, DTPREVSAIDA) VALUES (1, 10, TIMESTAMP '2024-03-01 08:30:00')",
				"INSERT INTO TGFCAB (NUNOTA, NUMNOTA, CODEMP, CODPARC, ORDEMCARGA, SEQCARGA) VALUES (100, 1, 1, 5, 10, 2)", "INSERT INTO TGFCAB (NUNOTA, NUMNOTA, CODEMP, CODPARC) VALUES (101, 2, 1, 5)");
	}

	@Test
	public void buscaInfosMapaAgrupaAsNotasDoDestinoPorOrdemDeCarga() throws Throwable {
		notas();
		// Both notes are requested. Origins, load orders and destinations come back as siblings
		// under result.
		Element result = call("MapaFormacaoCargaSP.buscaInfosMapa", "<requestBody><nuNotas><NUNOTA>100</NUNOTA><NUNOTA>101</NUNOTA></nuNotas></requestBody>").getChild("result");
		Element origem = result.getChild("origens").getChild("origem");
		assertEquals("1:E:MATRIZ", origem.getAttributeValue("CODIGO") + ":" + origem.getAttributeValue("TIPOORIG") + ":" + origem.getAttributeValue("NOME"));
		Element ordem = result.getChild("ordensCarga").getChild("ordemCarga");
		// The departure timestamp is formatted as day/month/year with hours and minutes and no
		// seconds.
		assertEquals("10:01/03/2024 08:30", ordem.getAttributeValue("ORDEMCARGA") + ":" + ordem.getAttributeValue("DTPREVSAIDA"));
		// Only order 10 is listed: order 0 exists, but neither requested note points to it.
		assertEquals(1, result.getChild("ordensCarga").getChildren().size());

		Element destino = result.getChild("destinos").getChild("destino");
		// The street's TIPO 'RUA' is not prefixed to NOMEEND. The parts run name, number,
		// district, city, state and postal code.
		assertEquals("RUA DAS FLORES, 10 - CENTRO, CAMPINAS - SP 13000-000", destino.getAttributeValue("ENDERECO"));
		// MENORSEQCARGA is 2, the lowest SEQCARGA among the destination's notes; only note 100 has
		// one.
		assertEquals("5:P:-22.9:2", destino.getAttributeValue("CODIGO") + ":" + destino.getAttributeValue("TIPODEST") + ":" + destino.getAttributeValue("LATITUDE") + ":" + destino.getAttributeValue("MENORSEQCARGA"));
		StringBuilder ocs = new StringBuilder();
		// Notes are grouped per company, then per load order, with their NUNOTAS joined.
		for (Object o : destino.getChild("empresa").getChildren("ordemCarga")) {
			ocs.append(((Element) o).getAttributeValue("ORDEMCARGA")).append("=").append(((Element) o).getAttributeValue("NUNOTAS")).append(";");
		}
		// contains keeps the check independent of the order in which the groups come back.
		assertEquals(true, ocs.toString().contains("10=100;") && ocs.toString().contains("SEM-OC=101;"));
	}

	@Test
	public void notaSemParceiroDestinoNaoDerrubaOMapaNemAGrade() throws Throwable {
		notas();
		// Turning on the destination-partner view, with a typed operation on the notes, makes the
		// map look for a destination partner the notes do not have.
		sql("INSERT INTO TSICFG (CHAVE, CODUSU, CONFIG) VALUES ('br.com.meldaria.mgecom.cad.formacaocarga', 0, '<config><visualizarParceiroDestinatario>true</visualizarParceiroDestinatario></config>')",
				"INSERT INTO TGFTOP (CODTIPOPER, DHALTER, DESCROPER) VALUES (3200, TIMESTAMP '2020-01-01 00:00:00', 'VENDA')", "UPDATE TGFCAB SET CODTIPOPER = 3200, DHTIPOPER = TIMESTAMP '2020-01-01 00:00:00'");
		String nuNotas = "<requestBody><nuNotas><NUNOTA>100</NUNOTA></nuNotas></requestBody>";
		// The destination is dropped, and the call does not fail.
		assertEquals(0, call("MapaFormacaoCargaSP.buscaInfosMapa", nuNotas).getChild("result").getChild("destinos").getChildren().size());
		Element row = call("MapaFormacaoCargaSP.buscaDetalhesNotasGrid", nuNotas).getChild("data-provider").getChild("row");
		// getChildText gives null for the absent Parceiro column, so the concatenation prints
		// 'null' while the row itself still comes back.
		assertEquals("100:null", row.getChildText("NUNOTA") + ":" + row.getChildText("Parceiro"));
	}

	@Test
	public void confirmaAlteracoesNotasMoveAsNotasEDevolveAOrdemAnterior() throws Throwable {
		notas();
		// SEM-SEQ asks for the load sequence to be cleared.
		Element notas = call("MapaFormacaoCargaSP.confirmaAlteracoesNotas", "<requestBody><nuNotas NEWORDEMCARGA='20' NEWSEQCARGA='SEM-SEQ'><NUNOTA>100</NUNOTA><NUNOTA>101</NUNOTA></nuNotas></requestBody>").getChild("notas");
		// Each returned note carries the order it had before the move; 101 had none, so its second
		// entry reads SEM-OC.
		assertEquals("10", ((Element) notas.getChildren().get(0)).getAttributeValue("OLDORDEMCARGA"));
		assertEquals("SEM-OC", ((Element) notas.getChildren().get(1)).getAttributeValue("OLDORDEMCARGA"));
		// COALESCE turns the cleared SEQCARGA into an empty string, so both notes end on order 20
		// with no sequence.
		assertEquals(Arrays.asList("100:20:", "101:20:"), column("SELECT NUNOTA || ':' || ORDEMCARGA || ':' || COALESCE(CAST(SEQCARGA AS VARCHAR), '') FROM TGFCAB ORDER BY NUNOTA"));
	}
}

/*
 * Tests serial-number conference on a sale note. The @Before method seeds note 1 with item 1 of
 * product 100, which carries two serials, and item 2 of product 101. It also fills the serial
 * registry TGFSSE, where S001, S002 and S003 each have a different STATUS and S003 belongs to no
 * note. The tests query items, look up serials, save a conference and swap a serial, reading the
 * answers from the returned attributes.
 */
package br.com.meldaria.mgecomercial.model.facades;

import static org.junit.Assert.assertEquals;

import br.com.meldaria.ws.HostTestSupport;

import org.jdom.Element;
import org.junit.Before;
import org.junit.Test;

/** NumeroSerieGlobalSP from the host's start. */
public class NumeroSerieGlobalSPBeanTest extends HostTestSupport {

	@Before
	public void notaDeVendaComSeries() throws Exception {
		// TGFSER ties S001 and S002 to item 1. TGFSSE gives S001 status 'S', S002 'A', and S003
		// 'E' with no note.
		sql("INSERT INTO TGFTOP (CODTIPOPER, DHALTER, TIPMOV) VALUES (1100, DATE '2020-01-01', 'V')",
				"INSERT INTO TGFPRO (CODPROD, DESCRPROD, VALCBGLOBAL) VALUES (100, 'CELULAR', 'S'), (101, 'CAPA', NULL)",
				"INSERT INTO TGFCAB (NUNOTA, TIPMOV, CODTIPOPER, DHTIPOPER, STATUSNOTA, CODEMP) VALUES (1, 'V', 1100, DATE '2020-01-01', 'A', 1)",
				"INSERT INTO TGFITE (NUNOTA, SEQUENCIA, CODPROD, QTDNEG, CODLOCALORIG) VALUES (1, 1, 100, 2, 0), (1, 2, 101, 1, 0)",
				"INSERT INTO TGFSER (NUNOTA, SEQUENCIA, SERIE, CODPROD) VALUES (1, 1, 'S001', 100), (1, 1, 'S002', 100)",
				"INSERT INTO TGFSSE (SERIE, CODPROD, NUNOTA, SEQNOTA, STATUS) VALUES ('S001', 100, 1, 1, 'S'), ('S002', 100, 1, 1, 'A'), ('S003', 100, NULL, NULL, 'E')");
	}

	@Test
	public void itensDaNotaContamAsSeriesSeparadas() throws Throwable {
		// The first item is product 100. Its QTDCONF of 1 counts only S001, the serial in status
		// S.
		Element item = call("NumeroSerieGlobalSP.getItensNota", "<requestBody><params nuNota='1'/></requestBody>").getChild("itens").getChild("item");
		assertEquals("100 1", item.getAttributeValue("CODPROD") + " " + item.getAttributeValue("QTDCONF"));
		call("NumeroSerieGlobalSP.salvarConferenciaExclusaoCancelamento", "<requestBody><params nuNota='1'><item SERIE='S001'/></params></requestBody>");
		// isExclusaoCancelamento switches the count to that mode, which reports 1 after S001 was
		// saved.
		assertEquals("1", call("NumeroSerieGlobalSP.getItensNota", "<requestBody><params nuNota='1' isExclusaoCancelamento='true'/></requestBody>").getChild("itens").getChild("item").getAttributeValue("QTDCONF"));
		// S003, the only serial of product 100 without a note, replaces S001.
		assertEquals("S003", call("NumeroSerieGlobalSP.trocarSerie", "<requestBody><params serie='S001' nuNota='1' seqNota='1'/></requestBody>").getAttributeValue("newSerie"));
	}

	@Test
	public void serieSoEConferidaQuandoAguardaConferencia() throws Throwable {
		// S002, in status A, comes back as the product to confer.
		assertEquals("S002", call("NumeroSerieGlobalSP.getProdutoPorNumeroSerie", "<requestBody><params numSerie='S002' nuNota='1'/></requestBody>").getChild("produto").getAttributeValue("SERIE"));
		// S001 is in status S, so the answer carries msgErro instead of a produto.
		assertEquals("Série já está \"Separada\".", call("NumeroSerieGlobalSP.getProdutoPorNumeroSerie", "<requestBody><params numSerie='S001' nuNota='1'/></requestBody>").getAttributeValue("msgErro"));
		// An unknown serial gives the not-found message.
		assertEquals("Não encontrado produto cadastrado com está série.", call("NumeroSerieGlobalSP.getProdutoPorNumeroSerie", "<requestBody><params numSerie='X9' nuNota='1'/></requestBody>").getAttributeValue("msgErro"));
	}

	@Test
	public void serieDeFabricanteJaGuardadaNaPropriaSeriePassa() throws Throwable {
		// The parameter turns on manufacturer serials. Product 102 uses them, and note 2's S010
		// already stores SERIEFAB F1.
		sql("INSERT INTO TSIPAR (CHAVE, CODUSU, TIPO, LOGICO) VALUES ('com.produto.usa.nro.serie.fabricante', 0, 'L', 'S')",
				"INSERT INTO TGFPRO (CODPROD, DESCRPROD, USASERIEFAB) VALUES (102, 'TABLET', 'S')",
				"INSERT INTO TGFCAB (NUNOTA, TIPMOV, CODTIPOPER, DHTIPOPER, STATUSNOTA, CODEMP) VALUES (2, 'C', 1100, DATE '2020-01-01', 'A', 1)",
				"INSERT INTO TGFSER (NUNOTA, SEQUENCIA, SERIE, CODPROD, SERIEFAB) VALUES (2, 1, 'S010', 102, 'F1')");
		// failure() gives null here: sending the manufacturer serial that S010 already holds
		// raises no error.
		assertEquals(null, failure("NumeroSerieGlobalSP.salvarConferencia", "<requestBody><params nuNota='2'><item SERIE='S010' SERIEFAB='F1' CODPROD='102' SEQNOTA='1'/></params></requestBody>"));
	}
}

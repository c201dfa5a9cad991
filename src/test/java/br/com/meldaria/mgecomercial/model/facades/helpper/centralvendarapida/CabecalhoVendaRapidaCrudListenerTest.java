/*
 * Tests the quick-sale header listener through the generic CRUD load, and the scheduled status
 * action by dispatching its onTime, each on seeded TGFCVR rows.
 */
package br.com.meldaria.mgecomercial.model.facades.helpper.centralvendarapida;

import static org.junit.Assert.assertEquals;

import br.com.meldaria.ws.HostTestSupport;

import java.util.Arrays;

import org.jdom.Element;
import org.junit.Test;

/** CabecalhoVendaRapidaCrudListener through the host's CRUD entry, and AtualizaStatusCVRScheduledAction by its name. */
public class CabecalhoVendaRapidaCrudListenerTest extends HostTestSupport {

	@Test
	public void carregaOsCabecalhosComONomeDaTabelaDePreco() throws Throwable {
		sql("INSERT INTO TGFCVR (NUCVR, CODEMP, CODPARC) VALUES (1, 1, 1)", "INSERT INTO TGFNTA (CODTAB, NOMETAB) VALUES (0, 'GERAL')");
		// The listener is named in the crud request so that it takes part in loading the record.
		Element record = call("CRUD.loadRecords", "<crud entity='CabecalhoVendaRapida' listener='CabecalhoVendaRapidaCrudListener'><where>this.NUCVR = 1</where></crud>")
				.getChild("records").getChild("record");
		// NOMETAB is formatted as the table code, a dash and the name.
		assertEquals("0 - GERAL", record.getAttributeValue("NOMETAB"));
	}

	@Test
	public void acaoAgendadaMandaCarrinhosAntigosParaALixeiraEEsvaziaALixeira() throws Throwable {
		// Both keep-day parameters are 30. Cart 1 has been open since 2020, cart 2 was opened now,
		// and cart 3, in status E, was closed in 2020.
		sql("INSERT INTO TSIPAR (CHAVE, CODUSU, TIPO, INTEIRO) VALUES ('mgecom.cvr.qtd.dias.manter.carrinho.aberto', 0, 'I', 30)",
				"INSERT INTO TSIPAR (CHAVE, CODUSU, TIPO, INTEIRO) VALUES ('mgecom.cvr.qtd.dias.manter.carrinho.lixeira', 0, 'I', 30)",
				"INSERT INTO TGFCVR (NUCVR, STATUS, DTINSERCAO) VALUES (1, 'A', TIMESTAMP '2020-01-01 00:00:00')", "INSERT INTO TGFCVR (NUCVR, STATUS, DTINSERCAO) VALUES (2, 'A', CURRENT_TIMESTAMP)",
				"INSERT INTO TGFCVR (NUCVR, STATUS, DTFECHAMENTO) VALUES (3, 'E', TIMESTAMP '2020-01-01 00:00:00')");
		call("AtualizaStatusCVRScheduledAction.onTime", null);
		// Old cart 1 moves to E and new cart 2 stays open. Cart 3, already in E past the limit, is
		// deleted.
		assertEquals(Arrays.asList("1:E", "2:A"), column("SELECT NUCVR || ':' || STATUS FROM TGFCVR ORDER BY NUCVR"));
	}
}

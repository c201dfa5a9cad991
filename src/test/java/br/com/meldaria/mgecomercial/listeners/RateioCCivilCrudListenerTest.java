/*
 * Checks that RateioCCivilCrudListener sets RATEADO to S or N on each loaded record, depending on
 * whether TGFRAT has an apportionment for it in the cost centre and origin given as properties.
 */
package br.com.meldaria.mgecomercial.listeners;

import static org.junit.Assert.assertEquals;

import br.com.meldaria.ws.HostTestSupport;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.jdom.Element;
import org.junit.Test;

public class RateioCCivilCrudListenerTest extends HostTestSupport {

	/**
	 * Loads the entity for cost centre 10 and the given origin, and returns each record's RATEADO
	 * flag in result order.
	 */
	private List<String> rateados(String entity, String origem) throws Throwable {
		Element records = call("CRUD.loadRecords", "<crud entity='" + entity + "' listener='RateioCCivilCrudListener'>"
				+ "<property name='br.com.meldaria.mgecore.rateioCCivil.CODCENCUS' value='10'/><property name='br.com.meldaria.mgecore.rateioCCivil.ORIGEM' value='" + origem + "'/></crud>").getChild("records");
		List<String> result = new ArrayList<String>();
		for (Object r : records.getChildren()) {
			result.add(((Element) r).getAttributeValue("RATEADO"));
		}
		return result;
	}

	@Test
	public void marcaOsRateadosNoCentroDeResultadoEOrigem() throws Throwable {
		// Title 1 is apportioned to centre 10 and title 2 only to centre 11. The origin-E row uses
		// number 1, which matches note 1 in TGFCAB.
		sql("INSERT INTO TGFFIN (NUFIN, NUNOTA) VALUES (1, 5)", "INSERT INTO TGFFIN (NUFIN, NUNOTA) VALUES (2, 6)", "INSERT INTO TGFCAB (NUNOTA) VALUES (1)",
				"INSERT INTO TGFRAT (ORIGEM, NUFIN, CODCENCUS) VALUES ('F', 1, 10)", "INSERT INTO TGFRAT (ORIGEM, NUFIN, CODCENCUS) VALUES ('F', 2, 11)", "INSERT INTO TGFRAT (ORIGEM, NUFIN, CODCENCUS) VALUES ('E', 1, 10)");
		// Title 2 reads N because its only apportionment is in centre 11.
		assertEquals(Arrays.asList("S", "N"), rateados("Financeiro", "F"));
		// Origin E reads the note's number.
		assertEquals(Arrays.asList("S"), rateados("CabecalhoNota", "E"));
	}
}

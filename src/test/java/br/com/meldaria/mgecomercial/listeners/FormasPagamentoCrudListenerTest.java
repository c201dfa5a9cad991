/*
 * Checks that the listener on TipoNegociacao, given a note through the simulation properties,
 * lists the active payment types plus those with a saved simulation for that note, and marks the
 * latter in POSSUISIMSALVA.
 */
package br.com.meldaria.mgecomercial.listeners;

import static org.junit.Assert.assertEquals;

import br.com.meldaria.ws.HostTestSupport;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.jdom.Element;
import org.junit.Test;

public class FormasPagamentoCrudListenerTest extends HostTestSupport {

	/**
	 * Returns CODTIPVENDA:POSSUISIMSALVA for each record. filtra is the FILTRASIM value as text.
	 */
	private List<String> tipos(String filtra) throws Throwable {
		Element records = call("CRUD.loadRecords", "<crud entity='TipoNegociacao' listener='FormasPagamentoCrudListener'><property name='br.com.meldaria.mgecom.rotinas.simulacao.NUNOTA' value='1'/>"
				+ "<property name='br.com.meldaria.mgecom.rotinas.simulacao.FILTRASIM' value='" + filtra + "'/></crud>").getChild("records");
		List<String> result = new ArrayList<String>();
		for (Object r : records.getChildren()) {
			result.add(((Element) r).getAttributeValue("CODTIPVENDA") + ":" + ((Element) r).getAttributeValue("POSSUISIMSALVA"));
		}
		return result;
	}

	@Test
	public void listaOsAtivosEOsQueTemSimulacaoSalva() throws Throwable {
		sql("INSERT INTO TGFTPV (CODTIPVENDA, DHALTER, ATIVO) VALUES (1, TIMESTAMP '2024-01-01 00:00:00', 'S')", "INSERT INTO TGFTPV (CODTIPVENDA, DHALTER, ATIVO) VALUES (2, TIMESTAMP '2024-01-01 00:00:00', 'N')",
				"INSERT INTO TGFTPV (CODTIPVENDA, DHALTER, ATIVO) VALUES (3, TIMESTAMP '2024-01-01 00:00:00', 'N')", "INSERT INTO TGFSFP (NUNOTA, CODTIPVENDA, PARCELA) VALUES (1, 3, 1)");
		// Type 1 is active with no simulation. Type 2 is inactive with none and is left out. Type
		// 3 is inactive but has a saved simulation for note 1.
		assertEquals(Arrays.asList("1:N", "3:S"), tipos("false"));
		// With FILTRASIM true, only the types with a saved simulation remain.
		assertEquals(Arrays.asList("3:S"), tipos("true"));
	}
}

/*
 * Checks that the AliquotaICMS listener, called through CRUD.loadRecords and CRUD.saveRecord,
 * gives each rate row a description for each of its restriction codes, and that it stores a new
 * row with SEQUENCIA 0 whatever value the request sends.
 */
package br.com.meldaria.mgecomercial.listeners;

import static org.junit.Assert.assertEquals;

import br.com.meldaria.ws.HostTestSupport;

import java.util.Arrays;

import org.jdom.Element;
import org.junit.Test;

public class AliquotaICMSCrudListenerTest extends HostTestSupport {

	@Test
	public void descreveAsRestricoesECriaComSequenciaZero() throws Throwable {
		// City 1 exists but product 8 does not, so the first restriction gets a name and the
		// second gets the not-registered text.
		sql("INSERT INTO TSICID (CODCID, NOMECID) VALUES (1, 'CAMPINAS')", "INSERT INTO TGFPRO (CODPROD, DESCRPROD) VALUES (7, 'PARAFUSO')",
				"INSERT INTO TGFICM (IDALIQ, UFORIG, UFDEST, TIPRESTRICAO, CODRESTRICAO, TIPRESTRICAO2, CODRESTRICAO2, SEQUENCIA) VALUES (1, 1, 2, 'D', 1, 'P', 8, 1)");
		Element rec = call("CRUD.loadRecords", "<crud entity='AliquotaICMS' listener='AliquotaICMSCrudListener'/>").getChild("records").getChild("record");
		assertEquals(Arrays.asList("CAMPINAS", "Registro não cadastrado"), Arrays.asList(rec.getAttributeValue("DESCRRESTRICAO"), rec.getAttributeValue("DESCRRESTRICAO2")));

		call("CRUD.saveRecord", "<crud entity='AliquotaICMS' listener='AliquotaICMSCrudListener'><record UFORIG='1' UFDEST='3' TIPRESTRICAO='P' CODRESTRICAO='7' TIPRESTRICAO2='S' CODRESTRICAO2='-1' SEQUENCIA='5'/></crud>");
		// The request sent SEQUENCIA='5', yet the stored row, the one after the seeded IDALIQ 1,
		// holds 0.
		assertEquals(Arrays.asList("0"), column("SELECT SEQUENCIA FROM TGFICM WHERE IDALIQ = 2"));
	}
}

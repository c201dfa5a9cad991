/*
 * Saves a TGFACT row, rekeys it and deletes it through the follow-up services, reading the table
 * after each step.
 */
package br.com.meldaria.mgecomercial.model.facades;

import static org.junit.Assert.assertEquals;

import br.com.meldaria.ws.HostTestSupport;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;

/** AcompanhamentoNotaSP from the host's start: a note's follow-up rows saved, rekeyed and removed. */
public class AcompanhamentoNotaSPBeanTest extends HostTestSupport {

	@Test
	public void salvaAlteraPelaChaveOriginalEExclui() throws Throwable {
		call("AcompanhamentoNotaSP.salvarAcompanhamentoNota", "<requestBody><acompanhamento><NUNOTA>10</NUNOTA><SEQUENCIA>1</SEQUENCIA><DHOCOR>12/12/2024 10:00:00</DHOCOR><HRACT>1000</HRACT><OCORRENCIAS>Rejeitada</OCORRENCIAS></acompanhamento></requestBody>");
		// The ORIG fields locate the stored row. SEQUENCIA 2 replaces its key, while HRACT, which
		// is not sent, stays 1000.
		call("AcompanhamentoNotaSP.salvarAcompanhamentoNota", "<requestBody><acompanhamento><NUNOTA>10</NUNOTA><SEQORIG>1</SEQORIG><DHOCORORIG>12/12/2024 10:00:00</DHOCORORIG><HRACTORIG>1000</HRACTORIG><SEQUENCIA>2</SEQUENCIA><OCORRENCIAS>Reenviada</OCORRENCIAS></acompanhamento></requestBody>");
		assertEquals(Arrays.asList("2:1000:Reenviada"), column("SELECT SEQUENCIA || ':' || HRACT || ':' || OCORRENCIAS FROM TGFACT WHERE NUNOTA = 10"));

		String chave = "<NUNOTA>10</NUNOTA><SEQUENCIA>2</SEQUENCIA><DHOCOR>12/12/2024 10:00:00</DHOCOR><HRACT>1000</HRACT>";
		// The delete must send the key as it stands after the rekey, with sequence 2.
		call("AcompanhamentoNotaSP.excluirAcompanhamentoNota", "<requestBody><acompanhamento>" + chave + "</acompanhamento></requestBody>");
		// Checks the whole table, so the update changed the row instead of adding a second one.
		assertEquals(Collections.emptyList(), column("SELECT SEQUENCIA FROM TGFACT"));
	}
}

/*
 * Checks resolverConsulta on the data-interchange service. A query with [CODPROD] and [DESCR]
 * placeholders is answered with OK even though a matching product row exists, because the
 * placeholders are run empty. A query that names an unknown column fails with a message containing
 * that column's name.
 */
package br.com.meldaria.mgecomercial.model.facades;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import br.com.meldaria.ws.HostTestSupport;

import org.junit.Test;

/** IntercambioEletronicoDadosSP from the host's start: a layout's query is checked with its [PARAMETERS] empty. */
public class IntercambioEletronicoDadosSPBeanTest extends HostTestSupport {

	@Test
	public void resolverConsultaValidaAConsultaSemTrazerLinhas() throws Throwable {
		sql("INSERT INTO TGFPRO (CODPROD, DESCRPROD) VALUES (10, 'X')");
		assertEquals("OK", call("IntercambioEletronicoDadosSP.resolverConsulta",
				"<requestBody><consulta>SELECT CODPROD FROM TGFPRO WHERE CODPROD = [CODPROD] OR DESCRPROD = [DESCR]</consulta></requestBody>").getText());
		String erro = failure("IntercambioEletronicoDadosSP.resolverConsulta", "<requestBody><consulta>SELECT NAOEXISTE FROM TGFPRO</consulta></requestBody>");
		assertTrue(erro, erro.contains("NAOEXISTE"));
	}
}

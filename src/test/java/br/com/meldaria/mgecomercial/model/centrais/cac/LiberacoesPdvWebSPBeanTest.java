/*
 * Seeds TSIUSU and calls the PDV permission service through the host helpers, reading
 * hasAuthorization from the result element or the failure text.
 */
package br.com.meldaria.mgecomercial.model.centrais.cac;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import br.com.meldaria.ws.HostTestSupport;

import org.junit.Test;

/** LiberacoesPdvWebSP from the host's start: the PDV permission of the logged-in user or of a supervisor. */
public class LiberacoesPdvWebSPBeanTest extends HostTestSupport {

	@Test
	public void respondeAPermissaoDoUsuarioENQuandoVazia() throws Throwable {
		// Row 0 answers the plain checks below, so validaAcesso reads that row. Row 5 is the one
		// liberaAcesso finds by NOMEUSU and by the password held in INTERNO.
		sql("INSERT INTO TSIUSU (CODUSU, NOMEUSU, INTERNO, ACESSOPDVSANG, ACESSOPDVSUPR) VALUES (0, 'SUP', '', 'S', NULL)",
				"INSERT INTO TSIUSU (CODUSU, NOMEUSU, INTERNO, ACESSOPDVSANG, ACESSOPDVSUPR) VALUES (5, 'GERENTE', 'abc', 'N', 'S')");
		assertEquals("S", call("LiberacoesPdvWebSP.validaAcesso", "<requestBody><params funcaoPDV='ACESSOPDVSANG'/></requestBody>").getChild("result").getAttributeValue("hasAuthorization"));
		// A NULL in the column comes back as N.
		assertEquals("N", call("LiberacoesPdvWebSP.validaAcesso", "<requestBody><params funcaoPDV='ACESSOPDVSUPR'/></requestBody>").getChild("result").getAttributeValue("hasAuthorization"));
		assertEquals("S", call("LiberacoesPdvWebSP.liberaAcesso", "<requestBody><params nomeUsu='GERENTE' senhaUsu='abc' funcaoPDV='ACESSOPDVSUPR'/></requestBody>").getChild("result").getAttributeValue("hasAuthorization"));
		// NOMEUSU exists as a column but is refused as not mapped, so only listed PDV functions
		// are accepted.
		String erro = failure("LiberacoesPdvWebSP.liberaAcesso", "<requestBody><params nomeUsu='GERENTE' senhaUsu='abc' funcaoPDV='NOMEUSU'/></requestBody>");
		assertTrue(erro, erro.contains("nao esta mapeada"));
	}
}

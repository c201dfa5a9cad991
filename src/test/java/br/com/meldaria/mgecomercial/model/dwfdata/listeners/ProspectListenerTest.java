/*
 * Saves Prospect records through CRUD.saveRecord and checks the listener's document rules and the
 * TGFPPA profile row it writes.
 */
package br.com.meldaria.mgecomercial.model.dwfdata.listeners;

import static org.junit.Assert.assertEquals;

import br.com.meldaria.ws.HostTestSupport;

import java.util.Arrays;

import org.junit.Test;

public class ProspectListenerTest extends HostTestSupport {

	private static final String SAVE = "<crud entity='Prospect'><record CODPARC='%s' CGC_CPF='%s'/></crud>";

	@Test
	public void validaODocumentoEMarcaOPerfilDeProspect() throws Throwable {
		sql("INSERT INTO TSIPAR (CHAVE, CODUSU, TIPO, INTEIRO) VALUES ('perfil.parceiro.prospect', 0, 'I', 5)", "INSERT INTO TGFVEN (CODVEND, APELIDO) VALUES (3, 'JOAO')",
				"INSERT INTO TGFPAR (CODPARC, CGC_CPF, CODVEND) VALUES (2, '52998224725', 3)");
		call("CRUD.saveRecord", String.format(SAVE, 1, "11144477735"));
		// Contact 0 and profile 5, taken from perfil.parceiro.prospect, are written for prospect
		// 1.
		assertEquals(Arrays.asList("1:0:5"), column("SELECT CODPARC || ':' || CODCONTATO || ':' || CODTIPPARC FROM TGFPPA"));
		assertEquals("CNPJ/CPF inválido.", failure("CRUD.saveRecord", String.format(SAVE, 4, "11144477736")));
		assertEquals("CNPJ/CPF do Prospect deve ser informado", failure("CRUD.saveRecord", "<crud entity='Prospect'><record CODPARC='4'/></crud>"));
		// Partner 2 already holds this number; while it has no TGFPPA row, the partner message is
		// given.
		assertEquals("Parceiro com este CNPJ/CPF já existe com o código 2", failure("CRUD.saveRecord", String.format(SAVE, 4, "52998224725")));
		sql("INSERT INTO TGFPPA (CODPARC, CODCONTATO, CODTIPPARC) VALUES (2, 0, 5)");
		// Once partner 2 has the prospect profile, the message switches to the prospect one and
		// names its seller's nickname from TGFVEN.
		assertEquals("Prospect já cadastrado pelo vendedor 'JOAO' com código 2", failure("CRUD.saveRecord", String.format(SAVE, 4, "52998224725")));
		// An update that keeps the number is not checked again.
		call("CRUD.saveRecord", String.format(SAVE, 1, "11144477735"));
	}
}

/*
 * Checks that saving a freight financial row through the listener needs the list of notes to share
 * the freight among, and that a refused save leaves TGFFIN empty.
 */
package br.com.meldaria.mgecomercial.listeners;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import br.com.meldaria.ws.HostTestSupport;

import java.util.Arrays;

import org.junit.Test;

public class FinanceiroFreteCrudListenerTest extends HostTestSupport {

	private static final String SAVE = "<crud entity='Financeiro' listener='FinanceiroFreteCrudListener'>%s<record NUFIN='9' VLRDESDOB='100'/></crud>";
	private static final String NOTAS = "<property name='lista.nunotas.frete.multiplas.notas' value='1,2'/>";

	@Test
	public void rateiaOFreteDasNotasAoGravar() throws Throwable {
		sql("INSERT INTO TGFCAB (NUNOTA, VLRNOTA, PESO) VALUES (1, 10, 0)", "INSERT INTO TGFCAB (NUNOTA, VLRNOTA, PESO) VALUES (2, 20, 0)");
		// Without the note list, the save fails at once.
		assertEquals("Erro interno: 'lista.nunotas.frete.multiplas.notas' está vazio!", failure("CRUD.saveRecord", String.format(SAVE, "")));
		// Sharing by weight fails because both notes have PESO 0.
		assertEquals("Não é possível ratear o frete por peso, pois nenhuma nota selecionada possui peso informado.",
				failure("CRUD.saveRecord", String.format(SAVE, NOTAS + "<property name='ratear.por.frete.multiplas.notas' value='P'/>")));
		assertEquals(Arrays.asList("0"), column("SELECT COUNT(*) FROM TGFFIN"));
		// With the default sharing rule the save succeeds, so failure returns null, and one row of
		// 100 is stored.
		assertNull(failure("CRUD.saveRecord", String.format(SAVE, NOTAS)));
		assertEquals(Arrays.asList("100"), column("SELECT VLRDESDOB FROM TGFFIN"));
	}
}

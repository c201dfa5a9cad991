/*
 * Runs the scheduled job that marks orders as not pending, then checks the note flags, history
 * rows and detail rows it leaves behind. Each test seeds TSIAGT schedules that are already due,
 * with an XML config naming the movement type and the selected TOPs. It then calls onSchedule once
 * with no payload and reads the tables back with column().
 */
package br.com.meldaria.mgecomercial.model.facades;

import static org.junit.Assert.assertEquals;

import br.com.meldaria.ws.HostTestSupport;

import java.util.Arrays;

import org.junit.Test;

/** AgendadorPedidosNaoPendentesJob.onSchedule from the host's start. */
public class AgendadorPedidosNaoPendentesJobTest extends HostTestSupport {

	@Test
	public void marcaOsPedidosDoFiltroComoNaoPendentesERegistraOHistorico() throws Throwable {
		// History row 1 is 40 days old and row 2 is 10 days old; with qtdhistorico 30 only row 2
		// should survive. Only note 1 meets every criterion: note 2 has TOP 901, note 4 movement
		// 'O', note 5 company 2, and note 3 has an item with a WMS quantity.
		sql("INSERT INTO TSIAGT (NUAGENDAMENTO, TIPOAGE, SEQUENCIA, TIPOEXEC, DHPROXEXEC, CONFIG) VALUES (1, 'FNP', 1, 'A', SYSDATE - 1, '<config tpmovimento=\"P\" pesqempresa=\"1\" qtdhistorico=\"30\"><topsselecionadas codigo=\"900\"/></config>')",
				"INSERT INTO TGFHNP (NUHISTORICO, NUAGENDAMENTO, TIPOAGE, SEQUENCIA, DHINIEXEC) VALUES (1, 1, 'FNP', 1, SYSDATE - 40), (2, 1, 'FNP', 1, SYSDATE - 10)",
				"INSERT INTO TGFCAB (NUNOTA, CODEMP, CODPARC, CODTIPOPER, TIPMOV, STATUSNOTA, PENDENTE) VALUES (1, 1, 5, 900, 'P', 'L', 'S'), (2, 1, 5, 901, 'P', 'L', 'S'), (3, 1, 5, 900, 'P', 'L', 'S'), (4, 1, 5, 900, 'O', 'L', 'S'), (5, 2, 5, 900, 'P', 'L', 'S')",
				"INSERT INTO TGFITE (NUNOTA, SEQUENCIA, CODPROD, QTDWMS) VALUES (3, 1, 10, 2)");
		call("AgendadorPedidosNaoPendentesJob.onSchedule", null);
		// Note 3, with its WMS item, stays pending along with the notes outside the filter.
		assertEquals(Arrays.asList("1:N", "2:S", "3:S", "4:S", "5:S"), column("SELECT NUNOTA || ':' || PENDENTE FROM TGFCAB ORDER BY NUNOTA"));
		// Row 2 keeps null counts, which the concatenation shows as empty. The new row 3 counts
		// one order, one made non-pending and none left pending.
		assertEquals(Arrays.asList("2:::", "3:1:1:0"), column("SELECT NUHISTORICO || ':' || QTDPEDIDOS || ':' || QTDPEDNAOPEND || ':' || QTDPEDPEND FROM TGFHNP ORDER BY NUHISTORICO"));
		// One detail row per note the run changed, tied to the new history row 3.
		assertEquals(Arrays.asList("3:1:5:900:S"), column("SELECT NUHISTORICO || ':' || NUNOTA || ':' || CODPARC || ':' || CODTIPOPER || ':' || STATUS FROM TGFDNP"));
	}

	@Test
	public void umAgendamentoComFiltroInvalidoNaoImpedeOsSeguintes() throws Throwable {
		// Schedule 1 filters on a field that does not exist. Schedule 2 is valid and selects TOP
		// 901.
		sql("INSERT INTO TSIAGT (NUAGENDAMENTO, TIPOAGE, SEQUENCIA, TIPOEXEC, DHPROXEXEC, CONFIG) VALUES (1, 'FNP', 1, 'A', SYSDATE - 1, '<config tpmovimento=\"P\"><topsselecionadas codigo=\"900\"/>"
				+ "<filtersource><filter current=\"true\"><expression>this.CAMPO_INEXISTENTE = 1</expression></filter></filtersource></config>'), "
				+ "(2, 'FNP', 1, 'A', SYSDATE - 1, '<config tpmovimento=\"P\"><topsselecionadas codigo=\"901\"/></config>')",
				"INSERT INTO TGFCAB (NUNOTA, CODEMP, CODPARC, CODTIPOPER, TIPMOV, STATUSNOTA, PENDENTE) VALUES (1, 1, 5, 900, 'P', 'L', 'S'), (2, 1, 5, 901, 'P', 'L', 'S')");
		call("AgendadorPedidosNaoPendentesJob.onSchedule", null);
		// Note 1 stays pending because schedule 1 failed, while schedule 2 still ran and cleared
		// note 2.
		assertEquals(Arrays.asList("1:S", "2:N"), column("SELECT NUNOTA || ':' || PENDENTE FROM TGFCAB ORDER BY NUNOTA"));
	}
}

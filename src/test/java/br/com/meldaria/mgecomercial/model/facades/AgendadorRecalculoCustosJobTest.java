/*
 * Runs the cost recalculation job over two overdue CUS schedules and checks that each one queues
 * exactly one e-mail in TMDFMG, read in CODFILA order, so the failing second schedule still
 * reports.
 */
package br.com.meldaria.mgecomercial.model.facades;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import br.com.meldaria.ws.HostTestSupport;

import java.util.List;

import org.junit.Test;

/** AgendadorRecalculoCustosJob.onSchedule from the host's start: each schedule's result by e-mail. */
public class AgendadorRecalculoCustosJobTest extends HostTestSupport {

	@Test
	public void recalculaCadaAgendamentoEAvisaOResultadoOuOErro() throws Throwable {
		// Schedule 1 filters company 1 by product group and asks to delete costs first; its
		// message reports zero lines affected by that deletion.
		sql("INSERT INTO TSIAGT (NUAGENDAMENTO, TIPOAGE, SEQUENCIA, DHPROXEXEC, CONFIG) VALUES (1, 'CUS', 1, SYSDATE - 1, '<config><parametros><empresa>1</empresa><filtros dataInicial=\"2\" dataFinal=\"1\" diasSomarDtFinal=\"-1\" email=\"c@d.e\"><produto><expression>this.CODGRUPOPROD = 1</expression></produto></filtros><recalculoCustos excluirCustos=\"S\" calcularCustoMedio=\"S\"/></parametros></config>')",
				"INSERT INTO TSIAGT (NUAGENDAMENTO, TIPOAGE, SEQUENCIA, DHPROXEXEC, CONFIG) VALUES (2, 'CUS', 1, SYSDATE - 1, '<config><parametros><empresa>2</empresa><filtros email=\"f@g.h\"/><recalculoCustos calcularCustoMedio=\"S\"/></parametros></config>')");
		call("AgendadorRecalculoCustosJob.onSchedule", null);
		List<String> mensagens = column("SELECT EMAIL || '|' || MENSAGEM FROM TMDFMG ORDER BY CODFILA");
		assertEquals(2, mensagens.size());
		assertTrue(mensagens.get(0), mensagens.get(0).startsWith("c@d.e|GERAÇÃO AUTOMÁTICA DE CUSTOS - Empresa: 1\n\nLinhas afetadas (Excluir Custos): 0\n"));
		// Schedule 2 sets no date attributes on its filters, and its message carries the error
		// text instead of a result.
		assertTrue(mensagens.get(1), mensagens.get(1).contains("Ocorreu o seguinte erro: Foi configurado para utilizar a Data inicial como a data da Últ. Execução"));
	}
}

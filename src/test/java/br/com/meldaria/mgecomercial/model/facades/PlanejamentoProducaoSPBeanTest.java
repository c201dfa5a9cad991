/*
 * Tests for PlanejamentoProducaoSP: splitting and saving production plans against their order
 * item, the release steps that need a date and a carrier, and storing a schedule whose
 * configuration travels in Base64. The plano fixture gives one plan that covers an order item in
 * full.
 */
package br.com.meldaria.mgecomercial.model.facades;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import br.com.meldaria.ws.HostTestSupport;

import java.util.Arrays;

import org.jdom.Element;
import org.junit.Test;

/** PlanejamentoProducaoSP from the host's start. */
public class PlanejamentoProducaoSPBeanTest extends HostTestSupport {

	/** Order 5 item 1 of 100 units of product 10, planned whole by plan 1; formula variation 2 relates to variation 3. */
	private void plano() throws Exception {
		// TGFFCP maps formula variation 2 to variation 3, which is how a VARIACAOMAPA of 2 ends up
		// stored as VARIACAO 3.
		sql("INSERT INTO TGFITE (NUNOTA, SEQUENCIA, CODPROD, QTDNEG) VALUES (5, 1, 10, 100)",
				"INSERT INTO TGFPPL (NUPLAN, NUNOTAORIG, SEQUENCIAORIG, CODPROD, CODLOCAL, CONTROLE, QTD, VARIACAO) VALUES (1, 5, 1, 10, 1, ' ', 100, 1)",
				"INSERT INTO TGFFCP (CODPROD, VARIACAO, CODLOCAL, CONTROLE, VARIACAOREL) VALUES (10, 2, 1, ' ', 3)");
	}

	/**
	 * Splits plan 1 into 60 and 40, then shows that a total off the order is refused.
	 */
	@Test
	public void salvarPlanejamentoDivideOPlanoEConfereASomaComOPedido() throws Throwable {
		plano();
		// Plan 1 is cut to 60. The PLANO with NUPLANORIG 1 creates a new plan of 40 taken from it.
		call("PlanejamentoProducaoSP.salvarPlanejamento", "<requestBody><PLANOS><PLANO NUPLAN='1'><VARIACAOMAPA>2</VARIACAOMAPA><QTD>60</QTD><DTPLA>10/01/2024</DTPLA></PLANO>"
				+ "<PLANO NUPLANORIG='1'><VARIACAOMAPA>2</VARIACAOMAPA><QTD>40</QTD><OBS>resto</OBS></PLANO></PLANOS></requestBody>");
		// The new plan is number 2 and records origin 1; plan 1 has no origin.
		assertEquals(Arrays.asList("1:60:3:", "2:40:3:1"), column("SELECT NUPLAN || ':' || CAST(QTD AS INT) || ':' || VARIACAO || ':' || COALESCE(CAST(NUPLANORIG AS VARCHAR), '') FROM TGFPPL ORDER BY NUPLAN"));

		// Setting plan 2 to 30 makes 60 + 30 = 90, not the order's 100.
		String erro = failure("PlanejamentoProducaoSP.salvarPlanejamento", "<requestBody><PLANOS><PLANO NUPLAN='2'><VARIACAOMAPA>2</VARIACAOMAPA><QTD>30</QTD></PLANO></PLANOS></requestBody>");
		// The message reports the plans' total of 90.
		assertTrue(erro, erro.contains("está inconsistente") && erro.contains("Total dos planejamentos: 90"));
		// Plan 2 still holds 40, so the refused save did not write its 30.
		assertEquals(Arrays.asList("40"), column("SELECT CAST(QTD AS INT) FROM TGFPPL WHERE NUPLAN = 2"));
	}

	/**
	 * Release is refused first for a missing date, then for a missing carrier.
	 */
	@Test
	public void liberacaoLogisticaExigeDataETransportadora() throws Throwable {
		plano();
		// With DTPLA unset, the failure carries this message key as its text.
		assertEquals("antesLiberarInformarDataPlanejamento", failure("PlanejamentoProducaoSP.liberacaoLogistica", "<requestBody><PLANOS><PLANO NUPLAN='1'/></PLANOS></requestBody>"));
		sql("UPDATE TGFPPL SET DTPLA = DATE '2024-01-10'");
		// Once the date is set, the carrier column is the next thing reported.
		assertTrue(failure("PlanejamentoProducaoSP.liberacaoLogistica", "<requestBody><PLANOS><PLANO NUPLAN='1'/></PLANOS></requestBody>").contains("CODPARCTRANSP"));
		sql("UPDATE TGFPPL SET CODPARCTRANSP = 9");
		// With date and carrier set, the production release goes through.
		call("PlanejamentoProducaoSP.liberacaoProducao", "<requestBody><PLANOS><PLANO NUPLAN='1'/></PLANOS></requestBody>");
		// The release records user 0 and a release time.
		assertEquals(Arrays.asList("0:TRUE"), column("SELECT CODUSULIBPROD || ':' || (DHLIBPROD IS NOT NULL) FROM TGFPPL"));
	}

	/**
	 * The schedule is stored decoded and returned encoded again.
	 */
	@Test
	public void salvarAgendamentoGuardaAConfiguracaoDecodificada() throws Throwable {
		// CONFIG is sent as Base64 of the XML text.
		String config = java.util.Base64.getEncoder().encodeToString("<config/>".getBytes());
		call("PlanejamentoProducaoSP.salvarAgendamento", "<requestBody><agendamento><CONFIG>" + config + "</CONFIG><HORARIO>830</HORARIO><ATIVO>S</ATIVO></agendamento></requestBody>");
		// The row is stored with type PRC, the decoded XML and the given time.
		assertEquals(Arrays.asList("PRC:<config/>:830"), column("SELECT TIPOAGE || ':' || CONFIG || ':' || HORARIO FROM TSIAGT"));
		// Loading takes no request body.
		Element agendamento = call("PlanejamentoProducaoSP.carregarAgendamento", null).getChild("agendamento");
		// Loading returns CONFIG in its Base64 form, together with the active flag.
		assertEquals(config + ":S", agendamento.getChildText("CONFIG") + ":" + agendamento.getChildText("ATIVO"));
	}
}

/*
 * Tests for PlanejamentoEntregaSP, the delivery plan of an order's baskets across a partner's
 * contacts. The tests load the contacts, spread the pending quantity among them, approve once the
 * origin order is confirmed, and bill one note per contact. A separate test checks the remittance
 * TOP.
 */
package br.com.meldaria.mgecomercial.model.facades;

import static org.junit.Assert.assertEquals;

import br.com.meldaria.ws.HostTestSupport;

import java.util.Arrays;

import org.junit.Test;

/** PlanejamentoEntregaSP from the host's start. */
public class PlanejamentoEntregaSPBeanTest extends HostTestSupport {

	/**
	 * Plan 1 of origin order 50 for partner 5, shared by every call except validaTop and
	 * aprovarPlanejamento.
	 */
	private static final String PLANO = "<requestBody><params nuplan='1' nuNotaOrig='50' codParc='5'/></requestBody>";

	/** Plan 1 of order 50 (6 baskets pending); partner 5 has two contacts that take 4 and 3 baskets and one that takes none. */
	private void plano() throws Exception {
		// Order 50 starts with STATUSNOTA 'A' and 6 − 0 = 6 pending. Contacts 1 and 2 take 4 and
		// 3; contact 3 takes 0.
		sql("INSERT INTO TGFPLA (NUPLAN, NUNOTAORIG, SITUACAO) VALUES (1, 50, 'D')", "INSERT INTO TGFCAB (NUNOTA, STATUSNOTA) VALUES (50, 'A')",
				"INSERT INTO TGFITE (NUNOTA, SEQUENCIA, QTDNEG, QTDENTREGUE) VALUES (50, 1, 6, 0)",
				"INSERT INTO TGFCTT (CODPARC, CODCONTATO, ATIVO, HABPLANENTCESTAS, QTDENTREGACESTAS) VALUES (5, 1, 'S', 'S', 4)",
				"INSERT INTO TGFCTT (CODPARC, CODCONTATO, ATIVO, HABPLANENTCESTAS, QTDENTREGACESTAS) VALUES (5, 2, 'S', 'S', 3)",
				"INSERT INTO TGFCTT (CODPARC, CODCONTATO, ATIVO, HABPLANENTCESTAS, QTDENTREGACESTAS) VALUES (5, 3, 'S', 'S', 0)");
	}

	/**
	 * Runs load, distribute, approve and clear in the order the plan needs them.
	 */
	@Test
	public void contatosDistribuicaoEAprovacaoDoPlanejamento() throws Throwable {
		plano();
		call("PlanejamentoEntregaSP.buscarContatos", PLANO);
		// Contact 3, which takes 0 baskets, is left out.
		assertEquals(Arrays.asList("1", "2"), column("SELECT CODCONTATO FROM TGFPLAC ORDER BY CODCONTATO"));
		call("PlanejamentoEntregaSP.buscarContatosDistribuirItens", PLANO);
		// The 6 pending go to contact 1 first, which takes all 4 of its baskets. Contact 2 gets
		// the remaining 2, not its full 3.
		assertEquals(Arrays.asList("1:4", "2:2"), column("SELECT CODCONTATO || ':' || CAST(QTDNEG AS INT) FROM TGFPLAI ORDER BY CODCONTATO"));

		// With order 50 still 'A', approval is refused.
		assertEquals("É necessário confirmar o pedido de origem com 'Nro. Único: 50' para que seja possível aprovar o planejamento.", failure("PlanejamentoEntregaSP.alteraSituacaoPlanejamento", PLANO));
		// Confirming the origin order lets the approval through.
		sql("UPDATE TGFCAB SET STATUSNOTA = 'L'");
		call("PlanejamentoEntregaSP.alteraSituacaoPlanejamento", PLANO);
		assertEquals(Arrays.asList("A"), column("SELECT SITUACAO FROM TGFPLA"));

		// Clearing removes all of the plan's contact rows.
		call("PlanejamentoEntregaSP.limparContatos", PLANO);
		assertEquals(Arrays.asList("0"), column("SELECT COUNT(*) FROM TGFPLAC"));
	}

	/**
	 * Both TOPs share every field except CODTIPOPERREM: 0 on 900 and 902 on 901.
	 */
	@Test
	public void validaTopAceitaATopDeRemessaCorretaERecusaAErrada() throws Throwable {
		sql("INSERT INTO TGFTOP (CODTIPOPER, DHALTER, ATUALFIN, ATUALEST, CODMODDOC, REFNFE, CODTIPOPERREM) VALUES (900, SYSDATE, 0, 'N', 55, 'S', 0), (901, SYSDATE, 0, 'N', 55, 'S', 902)");
		// TOP 900 validates as a remittance TOP.
		assertEquals("true", call("PlanejamentoEntregaSP.validaTop", "<requestBody><tops><top><topRemMultEntrega>900</topRemMultEntrega></top></tops></requestBody>").getChildText("validouTopRemessa"));
		// TOP 901 does not validate.
		assertEquals("false", call("PlanejamentoEntregaSP.validaTop", "<requestBody><tops><top><topRemMultEntrega>901</topRemMultEntrega></top></tops></requestBody>").getChildText("validouTopRemessa"));
	}

	/**
	 * Bills each contact the quantity it was given during distribution.
	 */
	@Test
	public void aprovarPlanejamentoFaturaParaCadaContatoOQueLheFoiDistribuido() throws Throwable {
		plano();
		// TOP 1100 serves as both the billing TOP and the remittance TOP in the request.
		sql("INSERT INTO TGFTOP (CODTIPOPER, DHALTER, TIPMOV) VALUES (1100, TIMESTAMP '2020-01-01 00:00:00', 'V')");
		call("PlanejamentoEntregaSP.buscarContatos", PLANO);
		call("PlanejamentoEntregaSP.buscarContatosDistribuirItens", PLANO);
		// Approval needs the origin order confirmed, as in the first test.
		sql("UPDATE TGFCAB SET STATUSNOTA = 'L'");
		call("PlanejamentoEntregaSP.aprovarPlanejamento", "<requestBody><params nuplan='1' nuNotaOrig='50' codParc='5' modEntrega='F' topFaturamento='1100' topRemessa='1100' serieFaturamento='1' serieRemessa='1'/></requestBody>");
		// Contact 1 gets note 51 with 4 and contact 2 gets note 52 with 2, following the
		// distribution order.
		assertEquals(Arrays.asList("1:51:4", "2:52:2"), column("SELECT PLAC.CODCONTATO || ':' || PLAC.NUNOTA || ':' || CAST(ITE.QTDNEG AS INT) FROM TGFPLAC PLAC JOIN TGFITE ITE ON ITE.NUNOTA = PLAC.NUNOTA ORDER BY 1"));
		// Billing also leaves the plan approved.
		assertEquals(Arrays.asList("A"), column("SELECT SITUACAO FROM TGFPLA"));
	}
}

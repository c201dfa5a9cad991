/*
 * Tests for PlanejamentoCompraKIASP. One creates a plan from a model and removes it together with
 * its children. The other shows that a plan with a purchase order pointing to it cannot be
 * removed.
 */
package br.com.meldaria.mgecomercial.model.facades;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import br.com.meldaria.ws.HostTestSupport;

import java.util.Arrays;

import org.junit.Test;

/** PlanejamentoCompraKIASP from the host's start. */
public class PlanejamentoCompraKIASPBeanTest extends HostTestSupport {

	/**
	 * Creates plan 2 next to an existing plan 1, then removes plan 2 only.
	 */
	@Test
	public void criaPlanejamentoCopiaAConfiguracaoDoModeloERemoverApagaOsFilhos() throws Throwable {
		// Plan 1 already exists, so the new plan's number follows it.
		sql("INSERT INTO TGFMPC (NUMODELO, CONFIG) VALUES (3, '<config meses=\"6\"/>')", "INSERT INTO TGFPCA (NUPCA, DESCRPCA) VALUES (1, 'ANTIGO')");
		String nupca = call("PlanejamentoCompraKIASP.criaPlanejamento", "<requestBody><planejamento descricao='COMPRAS' nuModelo='3' codEmp='1'/></requestBody>").getChild("novoPlanejamento").getAttributeValue("NUPCA");
		assertEquals("2", nupca);
		// Description and company come from the request; CONFIG is copied from model 3.
		assertEquals(Arrays.asList("COMPRAS:1:3:<config meses=\"6\"/>"), column("SELECT DESCRPCA || ':' || CODEMP || ':' || NUMODELO || ':' || CONFIG FROM TGFPCA WHERE NUPCA = 2"));

		// Gives plan 2 a child in each child table and gives plan 1 one TGFIPC child, so that
		// removal can be checked to be limited to plan 2.
		sql("INSERT INTO TGFIPC (NUPCA, CODPROD) VALUES (2, 10)", "INSERT INTO TGFPJC (NUPCA, CODPROD) VALUES (2, 10)", "INSERT INTO TGFIPC (NUPCA, CODPROD) VALUES (1, 10)");
		call("PlanejamentoCompraKIASP.removerPlanejamento", "<requestBody><PlanejamentoCompra nuPlanejamento='2'/></requestBody>");
		assertEquals(Arrays.asList("1"), column("SELECT NUPCA FROM TGFPCA"));
		// Only plan 1's TGFIPC row survives.
		assertEquals(Arrays.asList("1"), column("SELECT NUPCA FROM TGFIPC UNION ALL SELECT NUPCA FROM TGFPJC"));
	}

	/**
	 * A TGFCAB row with NUPCA 1 blocks removal.
	 */
	@Test
	public void removerPlanejamentoComPedidoLancadoFalhaSemApagar() throws Throwable {
		sql("INSERT INTO TGFPCA (NUPCA, DESCRPCA) VALUES (1, 'P')", "INSERT INTO TGFIPC (NUPCA, CODPROD) VALUES (1, 10)", "INSERT INTO TGFCAB (NUNOTA, NUPCA) VALUES (5, 1)");
		// The refusal mentions the purchase orders.
		assertTrue(failure("PlanejamentoCompraKIASP.removerPlanejamento", "<requestBody><PlanejamentoCompra nuPlanejamento='1'/></requestBody>").contains("pedidos de compra"));
		// The plan's item is still there after the refusal.
		assertEquals(Arrays.asList("1"), column("SELECT COUNT(*) FROM TGFIPC"));
	}
}

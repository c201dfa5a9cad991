/*
 * Tests the route category update through the dispatcher against three routes, the third inactive,
 * each with active category values. Percentage and fixed-value updates are checked by the rows
 * left in TGFROTCAT. A request with neither must fail without writing.
 */
package br.com.meldaria.mgecomercial.model.facades;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import br.com.meldaria.ws.HostTestSupport;

import java.util.Arrays;

import org.junit.Test;

/** RotaSP from the host's start. */
public class RotaSPBeanTest extends HostTestSupport {

	/**
	 * Routes 1 and 2 are active and route 3 is inactive. Route 1 has category A at 100 and B at
	 * 50, and routes 2 and 3 each have category A at 10, all rows active.
	 */
	private void rotas() throws Exception {
		sql("INSERT INTO TGFROT (CODROTA, ATIVO) VALUES (1, 'S')", "INSERT INTO TGFROT (CODROTA, ATIVO) VALUES (2, 'S')", "INSERT INTO TGFROT (CODROTA, ATIVO) VALUES (3, 'N')",
				"INSERT INTO TGFROTCAT (CODROTA, CATEGORIA, DTALTER, ATIVO, VALOR) VALUES (1, 'A', TIMESTAMP '2020-01-01 00:00:00', 'S', 100)",
				"INSERT INTO TGFROTCAT (CODROTA, CATEGORIA, DTALTER, ATIVO, VALOR) VALUES (1, 'B', TIMESTAMP '2020-01-01 00:00:00', 'S', 50)",
				"INSERT INTO TGFROTCAT (CODROTA, CATEGORIA, DTALTER, ATIVO, VALOR) VALUES (2, 'A', TIMESTAMP '2020-01-01 00:00:00', 'S', 10)",
				"INSERT INTO TGFROTCAT (CODROTA, CATEGORIA, DTALTER, ATIVO, VALOR) VALUES (3, 'A', TIMESTAMP '2020-01-01 00:00:00', 'S', 10)");
	}

	@Test
	public void atualizaCategoriasRotasAplicaPercentualNasRotasAtivasFiltradas() throws Throwable {
		rotas();
		String resp = call("RotaSP.atualizaCategoriasRotas", "<requestBody><params filtroRotas='Rota.CODROTA = 1' percentual='10' motivo='reajuste'/></requestBody>").getChild("categoriasRota").getAttributeValue("quantidadeRegistros");
		// The two updated records are route 1's two categories.
		assertEquals("2", resp);
		// Each updated category keeps its old row, now inactive, and gains an active row raised 10
		// percent: A goes from 100 to 110 and B from 50 to 55.
		assertEquals(Arrays.asList("A:N:100", "A:S:110", "B:N:50", "B:S:55"), column("SELECT CATEGORIA || ':' || ATIVO || ':' || CAST(VALOR AS INT) FROM TGFROTCAT WHERE CODROTA = 1 ORDER BY CATEGORIA, ATIVO"));
		// Only the new active rows carry the motivo text as OBSERVACAO.
		assertEquals(Arrays.asList("reajuste"), column("SELECT DISTINCT OBSERVACAO FROM TGFROTCAT WHERE ATIVO = 'S' AND CODROTA = 1"));
	}

	@Test
	public void atualizaCategoriasRotasSomaValorNaCategoriaENaoTocaRotaInativa() throws Throwable {
		rotas();
		// Adding 5 to category A moves route 1 from 100 to 105 and route 2 from 10 to 15. Inactive
		// route 3 stays at 10, and category B is untouched.
		call("RotaSP.atualizaCategoriasRotas", "<requestBody><params categoria='A' valor='5' motivo='m'/></requestBody>");
		assertEquals(Arrays.asList("1:A:105", "1:B:50", "2:A:15", "3:A:10"), column("SELECT CODROTA || ':' || CATEGORIA || ':' || CAST(VALOR AS INT) FROM TGFROTCAT WHERE ATIVO = 'S' ORDER BY CODROTA, CATEGORIA"));
	}

	@Test
	public void atualizaCategoriasRotasSemPercentualNemValorFalhaSemGravar() throws Throwable {
		rotas();
		assertTrue(failure("RotaSP.atualizaCategoriasRotas", "<requestBody><params motivo='m'/></requestBody>").contains("Percentual ou Valor"));
		// All four seeded active rows remain, showing that nothing was written.
		assertEquals(Arrays.asList("4"), column("SELECT COUNT(*) FROM TGFROTCAT WHERE ATIVO = 'S'"));
	}
}

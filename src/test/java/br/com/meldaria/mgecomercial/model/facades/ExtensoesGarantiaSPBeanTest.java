/*
 * Checks that copying warranty extensions writes the rows of a source plan into a destination
 * plan.
 */
package br.com.meldaria.mgecomercial.model.facades;

import static org.junit.Assert.assertEquals;

import br.com.meldaria.ws.HostTestSupport;

import java.util.Arrays;

import org.junit.Test;

/** ExtensoesGarantiaSP from the host's start. */
public class ExtensoesGarantiaSPBeanTest extends HostTestSupport {

	@Test
	public void copiaGarantiasCopiaAsLinhasDoPlanoDeOrigem() throws Throwable {
		// Plan 1 has two value ranges and plan 3 has one, while plan 2 starts empty.
		sql("INSERT INTO TGFGPF (CODPLANO, SEQUENCIA, CODGAR, VLRMIN, VLRMAX, PRECO) VALUES (1, 1, 10, 0, 100, 9)", "INSERT INTO TGFGPF (CODPLANO, SEQUENCIA, CODGAR, VLRMIN, VLRMAX, PRECO) VALUES (1, 2, 11, 100, 500, 19)",
				"INSERT INTO TGFGPF (CODPLANO, SEQUENCIA, CODGAR, VLRMIN, VLRMAX, PRECO) VALUES (3, 1, 12, 0, 1, 1)");
		call("ExtensoesGarantiaSP.copiaGarantias", "<requestBody><params planoOrigem='1' planoDestino='2'/></requestBody>");
		// Plan 2 receives plan 1's two guarantees with their ranges and prices, and nothing from
		// plan 3.
		assertEquals(Arrays.asList("10:0:100:9", "11:100:500:19"), column("SELECT CODGAR || ':' || CAST(VLRMIN AS INT) || ':' || CAST(VLRMAX AS INT) || ':' || CAST(PRECO AS INT) FROM TGFGPF WHERE CODPLANO = 2 ORDER BY CODGAR"));
	}
}

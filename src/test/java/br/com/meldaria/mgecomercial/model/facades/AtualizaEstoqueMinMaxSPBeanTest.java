/*
 * Checks the stock minimum and maximum service: creating and updating rows in one confirm call,
 * and refusing a batch that holds an invalid item.
 */
package br.com.meldaria.mgecomercial.model.facades;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import br.com.meldaria.ws.HostTestSupport;

import java.util.Arrays;

import org.junit.Test;

/** AtualizaEstoqueMinMaxSP from the host's start. */
public class AtualizaEstoqueMinMaxSPBeanTest extends HostTestSupport {

	/**
	 * Each item is for company 1, with an empty control, partner 0 and type P.
	 */
	private static String item(int codProd, int codLocal, String min, String max) {
		return "<item><CODEMP>1</CODEMP><CODPROD>" + codProd + "</CODPROD><CODLOCAL>" + codLocal + "</CODLOCAL><CONTROLE></CONTROLE><CODPARC>0</CODPARC><TIPO>P</TIPO><ESTMIN>" + min + "</ESTMIN><ESTMAX>" + max + "</ESTMAX></item>";
	}

	@Test
	public void confirmaAlteracoesCriaOuAtualizaOEstoqueEValidaOsLimites() throws Throwable {
		sql("INSERT INTO TGFPRO (CODPROD, DESCRPROD, USALOCAL) VALUES (100, 'PARAFUSO', 'S')", "INSERT INTO TGFPRO (CODPROD, DESCRPROD, USALOCAL) VALUES (101, 'PORCA', 'N')",
				"INSERT INTO TGFEST (CODEMP, CODPROD, CODLOCAL, CONTROLE, CODPARC, TIPO, ESTMIN, ESTMAX) VALUES (1, 100, 5, ' ', 0, 'P', 1, 2)");
		// Product 100's row at local 5 gets minimum 10, with the empty maximum stored as 0;
		// product 101 gets a new row at local 0.
		call("AtualizaEstoqueMinMaxSP.confirmaAlteracoes", "<requestBody><estoque>" + item(100, 5, "10", "") + item(101, 0, "3", "9") + "</estoque></requestBody>");
		assertEquals(Arrays.asList("100:5:10:0", "101:0:3:9"), column("SELECT CODPROD || ':' || CODLOCAL || ':' || CAST(ESTMIN AS INT) || ':' || CAST(ESTMAX AS INT) FROM TGFEST ORDER BY CODPROD"));
		// Product 101 has USALOCAL 'N', so a local other than 0 is refused.
		assertTrue(failure("AtualizaEstoqueMinMaxSP.confirmaAlteracoes", "<requestBody><estoque>" + item(101, 4, "1", "2") + "</estoque></requestBody>").contains("não usa local"));
		// The second item's maximum 5 is below its minimum 10, so the whole call fails.
		assertTrue(failure("AtualizaEstoqueMinMaxSP.confirmaAlteracoes", "<requestBody><estoque>" + item(100, 5, "1", "2") + item(100, 5, "10", "5") + "</estoque></requestBody>").contains("deve ser MAIOR que o mínimo"));
		// Product 100 still has minimum 10, so the valid first item of the failed call changed
		// nothing.
		assertEquals(Arrays.asList("10"), column("SELECT CAST(ESTMIN AS INT) FROM TGFEST WHERE CODPROD = 100"));
	}
}

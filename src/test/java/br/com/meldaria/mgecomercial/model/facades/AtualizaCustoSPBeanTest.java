/*
 * Checks the cost editing service by confirming a batch of changed and removed cost rows, and then
 * by inserting one cost for several controls at once.
 */
package br.com.meldaria.mgecomercial.model.facades;

import static org.junit.Assert.assertEquals;

import br.com.meldaria.ws.HostTestSupport;

import java.util.Arrays;

import org.junit.Test;

/** AtualizaCustoSP from the host's start. */
public class AtualizaCustoSPBeanTest extends HostTestSupport {

	/**
	 * Builds one cost entry for product 100, company 1 and local 0 with the given date, control
	 * and cost.
	 */
	private static String custo(String dtAtual, String controle, String cusRep) {
		return "<custo><CODPROD>100</CODPROD><CODEMP>1</CODEMP><CODLOCAL>0</CODLOCAL><CONTROLE>" + controle + "</CONTROLE><DTATUAL>" + dtAtual + "</DTATUAL><CUSREP>" + cusRep + "</CUSREP></custo>";
	}

	@Test
	public void confirmarCustosAlteraCriaERemoveEIncluirEmLoteCopiaPorControle() throws Throwable {
		sql("INSERT INTO TGFCUS (CODPROD, CODEMP, CODLOCAL, CONTROLE, DTATUAL, CUSREP) VALUES (100, 1, 0, ' ', DATE '2021-01-01', 5)",
				"INSERT INTO TGFCUS (CODPROD, CODEMP, CODLOCAL, CONTROLE, DTATUAL, CUSREP) VALUES (100, 1, 0, ' ', DATE '2020-01-01', 4)");
		// The existing newer row changes to 7, a row at a later date is created with 9, and the
		// older row is removed; empty and blank controls both match the stored single space.
		call("AtualizaCustoSP.confirmarCustos", "<requestBody><custos><alterados>" + custo("01/01/2021", "", "7") + custo("01/01/2022", "  ", "9") + "</alterados><removidos>" + custo("01/01/2020", "", "") + "</removidos></custos></requestBody>");
		assertEquals(Arrays.asList("2021:7", "2022:9"), column("SELECT TO_CHAR(DTATUAL, 'YYYY') || ':' || CAST(CUSREP AS INT) FROM TGFCUS ORDER BY DTATUAL"));
		call("AtualizaCustoSP.incluirCustoEmLote", "<requestBody><params><custo><CODPROD>101</CODPROD><CODEMP>1</CODEMP><CODLOCAL>0</CODLOCAL><DTATUAL>01/01/2023</DTATUAL><CUSREP>3</CUSREP></custo><controles><c>A </c><c>B</c></controles></params></requestBody>");
		// Each listed control gets its own row with cost 3, and the control 'A ' comes back as
		// 'A'.
		assertEquals(Arrays.asList("A:3", "B:3"), column("SELECT CONTROLE || ':' || CAST(CUSREP AS INT) FROM TGFCUS WHERE CODPROD = 101 ORDER BY CONTROLE"));
	}
}

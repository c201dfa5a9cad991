/*
 * Runs the credit-limit calculation for two partners of one credit group, then confirms a
 * calculated limit by hand. Group formulas reach information keys through cred('KEY'). A key
 * computed by SQL with :CODPARC therefore feeds the keys and limits built on top of it. Results go
 * to TGCLIM, and only automatic partners also get TGFPAR.LIMCRED.
 */
package br.com.meldaria.mgecomercial.model.facades;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import br.com.meldaria.ws.HostTestSupport;

import java.util.Arrays;

import org.jdom.Element;
import org.junit.Test;

/** CalculoLimiteCreditoSP from the host's start: the group's formulas over the partner's information. */
public class CalculoLimiteCreditoSPBeanTest extends HostTestSupport {

	@Test
	public void calculaOLimitePelasFormulasEEfetivaSoOsAutomaticos() throws Throwable {
		sql("INSERT INTO TGFPAR (CODPARC) VALUES (5)", "INSERT INTO TGFPAR (CODPARC) VALUES (6)",
				"INSERT INTO TGFCPL (CODPARC, CODCRED, LIMCREDAUTOM) VALUES (5, 1, 'S')", "INSERT INTO TGFCPL (CODPARC, CODCRED, LIMCREDAUTOM) VALUES (6, 1, 'N')",
				"INSERT INTO TGFCAB (NUNOTA, CODPARC, VLRNOTA) VALUES (1, 5, 1000)", "INSERT INTO TGFCAB (NUNOTA, CODPARC, VLRNOTA) VALUES (2, 5, 500)",
				"INSERT INTO TGCINF (CODCRED, CODINFCRED, CHAVE, TIPO, DECIMAIS, FORMULA) VALUES (1, 1, 'COMPRAS', 'S', 2, 'SELECT SUM(VLRNOTA) FROM TGFCAB WHERE CODPARC = :CODPARC')",
				"INSERT INTO TGCINF (CODCRED, CODINFCRED, CHAVE, TIPO, DECIMAIS, FORMULA) VALUES (1, 2, 'MEDIA', 'C', 2, 'cred(''COMPRAS'') / 3')",
				"INSERT INTO TGCGRU (CODCRED, FORMULALC, FORMULALCM) VALUES (1, 'cred(''MEDIA'') * 2 + 100', '(cred(''COMPRAS'') - 300) / 4')");
		// Both partners are sent in one request. The answer counts partners with a changed limit
		// and partners without one.
		Element resposta = call("CalculoLimiteCreditoSP.calcularLimiteCredito", "<requestBody><param><parceiro><records><r><CODPARC>5</CODPARC></r><r><CODPARC>6</CODPARC></r></records></parceiro></param></requestBody>");
		assertEquals("1:1", resposta.getAttributeValue("qtdComAlteracao") + ":" + resposta.getAttributeValue("qtdSemAlteracao"));
		// Partner 5 bought 1000 + 500 = 1500, so MEDIA is 500. Its limit is 500 × 2 + 100 = 1100,
		// and its monthly limit is (1500 − 300) / 4 = 300. Partner 6 has no notes, so COMPRAS
		// counts as zero, giving 100 and −75. Only partner 5, marked 'S', gets LIMCRED.
		assertEquals(Arrays.asList("5:1100.00:300.00:1100.00", "6:100.00:-75.00:"), column("SELECT CODPARC || ':' || LIMCREDCALC || ':' || LIMCREDMENSALCALC || ':' || COALESCE(CAST(LIMCRED AS VARCHAR), '') FROM TGCLIM ORDER BY CODPARC"));
		// Partner 6 ('N') keeps an empty LIMCRED in TGFPAR.
		assertEquals(Arrays.asList("5:1100.00", "6:"), column("SELECT CODPARC || ':' || COALESCE(CAST(LIMCRED AS VARCHAR), '') FROM TGFPAR ORDER BY CODPARC"));
		// Gives partner 6's calculation a known time, so the request below can name it in DTCALC.
		sql("UPDATE TGCLIM SET DTCALC = TIMESTAMP '2024-05-01 10:00:00' WHERE CODPARC = 6");
		// Confirming by hand writes the given 250 into partner 6's limit.
		call("CalculoLimiteCreditoSP.efetivaLimiteParceiro", "<requestBody><param><limParc><CODCRED>1</CODCRED><CODPARC>6</CODPARC><LIMCRED>250</LIMCRED><DTCALC>01/05/2024 10:00:00</DTCALC></limParc></param></requestBody>");
		assertEquals(Arrays.asList("5:1100.00", "6:250.00"), column("SELECT CODPARC || ':' || LIMCRED FROM TGFPAR ORDER BY CODPARC"));
		// A request without LIMCRED and DTCALC, dated 01/01/2024, is refused with a message about
		// the last calculation.
		assertTrue(failure("CalculoLimiteCreditoSP.efetivaLimiteParceiro", "<requestBody><param><limParc><CODCRED>1</CODCRED><CODPARC>6</CODPARC><DTEFETIVACAO>01/01/2024</DTEFETIVACAO></limParc></param></requestBody>").contains("último cálculo"));
	}
}

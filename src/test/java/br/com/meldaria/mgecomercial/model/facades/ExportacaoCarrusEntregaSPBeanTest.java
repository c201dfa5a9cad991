/*
 * Sends load order 3 of note 100, company 1, to the integration tables. A product on the note
 * without a barcode stops the transmission.
 */
package br.com.meldaria.mgecomercial.model.facades;

import static org.junit.Assert.assertEquals;

import br.com.meldaria.ws.HostTestSupport;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;

/** ExportacaoCarrusEntregaSP from the host's start: the load orders go to the integration tables. */
public class ExportacaoCarrusEntregaSPBeanTest extends HostTestSupport {
	private static final String REQUEST = "<requestBody><param><ordem codEmp='1' ordemCarga='3' nunota='100'/></param></requestBody>";

	@Test
	public void transmitirCargasExigeCodigoDeBarrasEGravaAIntegracao() throws Throwable {
		// The product description holds angle brackets.
		sql("INSERT INTO TGFCAB (NUNOTA, CODEMP) VALUES (100, 1)", "INSERT INTO TGFITE (NUNOTA, SEQUENCIA, CODPROD) VALUES (100, 1, 10)",
				"INSERT INTO TGFPRO (CODPROD, DESCRPROD) VALUES (10, 'CERVEJA <LATA>')");
		// The error names the product with its description XML-escaped, and nothing reaches the
		// integration table.
		assertEquals("O produto 10 - CERVEJA &lt;LATA&gt; da nota de nro único 100 não possui código de barras.", failure("ExportacaoCarrusEntregaSP.transmitirCargas", REQUEST));
		assertEquals(Collections.singletonList("0"), column("SELECT COUNT(*) FROM TBINTINTEGRACAO"));

		sql("INSERT INTO TGFBAR (CODBARRA, CODPROD) VALUES ('7891234567895', 10)");
		call("ExportacaoCarrusEntregaSP.transmitirCargas", REQUEST);
		// A successful send writes one integration header, with sequence 1 and state 1.
		assertEquals(Arrays.asList("1:1"), column("SELECT NUSEQUENCIAINTEGRACAO || ':' || FLESTADOINTEGRACAO FROM TBINTINTEGRACAO"));
		// The delivery row uses the same sequence 1 and carries the note, the company and the load
		// order.
		assertEquals(Arrays.asList("1:100:1:3"), column("SELECT NUSEQUENCIAINTEGRACAO || ':' || NUNOTA || ':' || CODEMP || ':' || ORDEMCARGA FROM TBINTENTREGA"));
	}
}

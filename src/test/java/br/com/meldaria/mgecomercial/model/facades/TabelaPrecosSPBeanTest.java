/*
 * Tests price table copying and grid price insertion through the dispatcher. It checks the new
 * TGFTAB and TGFEXC rows and the failure for an unknown destination table.
 */
package br.com.meldaria.mgecomercial.model.facades;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import br.com.meldaria.ws.HostTestSupport;

import java.util.Arrays;

import org.jdom.Element;
import org.junit.Test;

/** TabelaPrecosSP from the host's start. */
public class TabelaPrecosSPBeanTest extends HostTestSupport {

	@Test
	public void copiarTabelaPrecosCriaVigenciaECopiaExcecoesComPercentual() throws Throwable {
		// Table 1 has exceptions for product 100 at local 0 and for product 101 at local 7.
		sql("INSERT INTO TGFTAB (NUTAB, CODTAB, DTVIGOR, PERCENTUAL, CODTABORIG) VALUES (1, 5, DATE '2026-01-01', 3, 9)",
				"INSERT INTO TGFEXC (NUTAB, CODPROD, CODLOCAL, CONTROLE, TIPO, VLRVENDA) VALUES (1, 100, 0, ' ', 'V', 50)",
				"INSERT INTO TGFEXC (NUTAB, CODPROD, CODLOCAL, CONTROLE, TIPO, VLRVENDA) VALUES (1, 101, 7, ' ', 'V', 80)");
		Element resp = call("TabelaPrecosSP.copiarTabelaPrecos", "<requestBody><infoCopia nuTabOrig='1' codLocalOrig='0' codTabDest='5' percDest='10' dtVigorDest='01/02/2026'/></requestBody>");
		// The copy answers with the new NUTAB, 2.
		assertEquals("2", resp.getChildText("novaTabPreco"));
		// New table 2 keeps the origin's PERCENTUAL 3 and CODTABORIG 9 and takes the new start
		// date.
		assertEquals(Arrays.asList("5:3:9:2026-02-01"), column("SELECT CODTAB || ':' || CAST(PERCENTUAL AS INT) || ':' || CODTABORIG || ':' || TO_CHAR(DTVIGOR, 'YYYY-MM-DD') FROM TGFTAB WHERE NUTAB = 2"));
		// Only local 0 is copied, and 50 raised by percDest 10 percent gives 55.00.
		assertEquals(Arrays.asList("100:55.00"), column("SELECT CODPROD || ':' || CAST(VLRVENDA AS DECIMAL(10,2)) FROM TGFEXC WHERE NUTAB = 2"));
		// No table exists for destination 6, so the copy fails with a message naming it.
		assertTrue(failure("TabelaPrecosSP.copiarTabelaPrecos", "<requestBody><infoCopia nuTabOrig='1' codLocalOrig='0' codTabDest='6' dtVigorDest='01/02/2026'/></requestBody>").contains("\"6\" não foi encontrada"));
	}

	@Test
	public void inserirProdutosGradeGravaSoPrecosPositivos() throws Throwable {
		call("TabelaPrecosSP.inserirProdutosGrade", "<requestBody><params codProd='100' codLocal='0' nuTab='1' tipo='V'><itensGrade><item controle='P' vlrVenda='10'/><item controle='M' vlrVenda='0'/></itensGrade></params></requestBody>");
		// The zero-priced M item is not written.
		assertEquals(Arrays.asList("P:10"), column("SELECT CONTROLE || ':' || CAST(VLRVENDA AS INT) FROM TGFEXC"));
	}
}

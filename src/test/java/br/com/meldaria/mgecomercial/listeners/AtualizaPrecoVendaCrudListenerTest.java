package br.com.meldaria.mgecomercial.listeners;

import static org.junit.Assert.assertEquals;

import br.com.meldaria.ws.HostTestSupport;

import com.meldaria.util.Base64Impl;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.jdom.Element;
import org.junit.Before;
import org.junit.Test;

public class AtualizaPrecoVendaCrudListenerTest extends HostTestSupport {

	/**
	 * These two properties together ask for the calculated price column, computed for table 2.
	 */
	private static final String CALCULADO = "<property name='mostrar.preco.calculado' value='true'/><property name='CODTAB' value='2'/>";

	@Before
	public void tabelas() throws Exception {
		// Price by control and price by local are off, so rows match on table and product only.
		// Product 8 has its own price of 60 in table 2, and product 7 has none there.
		sql("INSERT INTO TSIPAR (CHAVE, CODUSU, TIPO, LOGICO) VALUES ('com.preco.por.controle', 0, 'L', 'N')", "INSERT INTO TSIPAR (CHAVE, CODUSU, TIPO, LOGICO) VALUES ('com.preco.por.local', 0, 'L', 'N')",
				"INSERT INTO TGFNTA (CODTAB, NOMETAB) VALUES (1, 'BASE')", "INSERT INTO TGFNTA (CODTAB, NOMETAB) VALUES (2, 'VAREJO')",
				"INSERT INTO TGFTAB (NUTAB, CODTAB, CODTABORIG, DTVIGOR) VALUES (1, 1, 1, TIMESTAMP '2024-01-01 00:00:00')",
				"INSERT INTO TGFTAB (NUTAB, CODTAB, CODTABORIG, PERCENTUAL, DTVIGOR) VALUES (2, 2, 1, 10, TIMESTAMP '2024-01-01 00:00:00')",
				"INSERT INTO TGFPRO (CODPROD, DESCRPROD, MARCA) VALUES (7, 'PARAFUSO', 'ACME')", "INSERT INTO TGFPRO (CODPROD, DESCRPROD, MARCA) VALUES (8, 'PORCA', 'ACME')",
				"INSERT INTO TGFPRO (CODPROD, DESCRPROD, MARCA) VALUES (9, 'ARRUELA', 'OUTRA')", "INSERT INTO TGFEXC (NUTAB, CODPROD, CODLOCAL, CONTROLE, VLRVENDA) VALUES (1, 7, 0, ' ', 100)",
				"INSERT INTO TGFEXC (NUTAB, CODPROD, CODLOCAL, CONTROLE, VLRVENDA) VALUES (1, 8, 0, ' ', 50)", "INSERT INTO TGFEXC (NUTAB, CODPROD, CODLOCAL, CONTROLE, VLRVENDA) VALUES (2, 8, 0, ' ', 60)");
	}

	private List<String> precos(String properties, String where) throws Throwable {
		List<String> result = new ArrayList<String>();
		for (Object r : call("CRUD.loadRecords", "<crud entity='Excecao' listener='AtualizaPrecoVendaCrudListener'>" + properties + "<where>" + where + "</where></crud>").getChild("records").getChildren()) {
			Element e = (Element) r;
			result.add(e.getAttributeValue("NUTAB") + ":" + e.getAttributeValue("CODPROD") + ":" + e.getAttributeValue("VLRVENDA") + ":" + e.getAttributeValue("PRECOCALC"));
		}
		return result;
	}

	private static String todos(String filtro) {
		return "<property name='filtro.todos.produtos' value='" + Base64Impl.encode(filtro.getBytes(StandardCharsets.UTF_8)) + "'/>";
	}

	@Test
	public void calculaOPrecoDaTabelaPelaDeOrigem() throws Throwable {
		// For product 7, base 100 gives 100 × 1.10 = 110.0. Product 8 takes its own table 2 price
		// of 60 rather than 50 × 1.10. Without the properties, PRECOCALC comes back empty.
		assertEquals(Arrays.asList("1:7:100:110.0", "1:8:50:60.0"), precos(CALCULADO, "this.NUTAB = 1 ORDER BY this.CODPROD"));
		assertEquals(Arrays.asList("1:7:100:", "1:8:50:"), precos("", "this.NUTAB = 1 ORDER BY this.CODPROD"));
	}

	@Test
	public void trazTodosOsProdutosDoFiltroComOuSemPreco() throws Throwable {
		// Brand 'AC' matches both ACME products and not product 9. Product 7 has no row in table
		// 2, so VLRVENDA is empty while its calculated price is still 110.0.
		assertEquals(Arrays.asList("2:7::110.0", "2:8:60:60.0"), precos(todos("<filtro codigoTabela='2' marca='AC'/>") + CALCULADO, "1 = 1"));
		assertEquals(Arrays.asList("2:9::"), precos(todos("<filtro codigoTabela='2'><personalFilter><expression>Produto.DESCRPROD LIKE 'ARR%'</expression></personalFilter></filtro>"), "1 = 1"));
		// In the all-products mode, a personal filter on an Excecao field is refused with this
		// message.
		assertEquals("Para a opção \"Trazer todos os produtos\" não é possível utilizar filtro personalizado com campos da tabela de Exceção",
				failure("CRUD.loadRecords", "<crud entity='Excecao' listener='AtualizaPrecoVendaCrudListener'>" + todos("<filtro codigoTabela='2'><personalFilter><expression>Excecao.VLRVENDA &gt; 0</expression></personalFilter></filtro>") + "</crud>"));
	}
}

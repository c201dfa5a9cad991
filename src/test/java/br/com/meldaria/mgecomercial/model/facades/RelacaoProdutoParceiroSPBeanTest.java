package br.com.meldaria.mgecomercial.model.facades;

import static org.junit.Assert.assertEquals;

import br.com.meldaria.ws.HostTestSupport;

import org.jdom.Element;
import org.junit.Test;

/** RelacaoProdutoParceiroSP from the host's start. */
public class RelacaoProdutoParceiroSPBeanTest extends HostTestSupport {

	@Test
	public void getFiltrosTOPListaGruposDasTopsPermitidasETiposDeMovimento() throws Throwable {
		sql("INSERT INTO TGFTOP (CODTIPOPER, DHALTER, TIPMOV, GRUPO) VALUES (1, DATE '2020-01-01', 'V', 'VENDAS')", "INSERT INTO TGFTOP (CODTIPOPER, DHALTER, TIPMOV, GRUPO) VALUES (2, DATE '2020-01-01', 'C', NULL)",
				"INSERT INTO TGFTOP (CODTIPOPER, DHALTER, TIPMOV, GRUPO) VALUES (3, DATE '2020-01-01', 'Z', 'OUTROS')");
		Element filtros = call("RelacaoProdutoParceiroSP.getFiltrosTOP", null).getChild("filtros");
		StringBuilder grupos = new StringBuilder();
		for (Object g : filtros.getChild("grupos").getChildren()) {
			grupos.append(((Element) g).getText()).append(';');
		}
		assertEquals("VENDAS;SEM GRUPO;", grupos.toString());
		assertEquals("Pedido de Venda", ((Element) filtros.getChild("tipMov").getChildren().get(0)).getAttributeValue("desc"));
	}
}

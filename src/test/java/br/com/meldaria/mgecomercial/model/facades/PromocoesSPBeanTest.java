/*
 * Tests for PromocoesSP with JSON bodies: creating a buy-x-pay-y promotion that moves the listed
 * products into its group, listing promotion groups, and listing a group's products.
 */
package br.com.meldaria.mgecomercial.model.facades;

import static org.junit.Assert.assertEquals;

import br.com.meldaria.ws.HostTestSupport;
import br.com.meldaria.ws.ServiceDispatcher;

import com.google.gson.JsonParser;

import java.util.Arrays;

import org.junit.Test;

/** PromocoesSP from the host's start, with JSON bodies. */
public class PromocoesSPBeanTest extends HostTestSupport {

	/**
	 * Returns the dispatcher's response as JSON text, so that whole responses can be compared as
	 * strings.
	 */
	private String json(String target, String body) throws Throwable {
		return ServiceDispatcher.responseOf(ServiceDispatcher.dispatch(target, JsonParser.parseString(body).getAsJsonObject()));
	}

	@Test
	public void gerarDescontosCriaAPromocaoLevePagueEVinculaOsProdutos() throws Throwable {
		// Product 100 is already in group VERAO and product 101 is in none.
		sql("INSERT INTO TGFPRO (CODPROD, DESCRPROD, GRUPODESCPROD) VALUES (100, 'PARAFUSO', 'VERAO')", "INSERT INTO TGFPRO (CODPROD, DESCRPROD) VALUES (101, 'PORCA')");
		// Creates a "buy 3, pay 2" promotion for group VERAO that lists only product 101.
		json("PromocoesSP.gerarDescontos", "{\"tipoPromocao\":\"levePague\",\"descricaoDesconto\":\"Leve 3 pague 2\",\"dataInicial\":\"01/01/2026\",\"dataFinal\":\"31/01/2026\",\"grupoDesconto\":\"VERAO\",\"leve\":3,\"pague\":2,\"produtos\":[{\"codprod\":101}]}");
		// The promotion header and its buy/pay row share promotion number 1.
		assertEquals(Arrays.asList("1:VERAO:Leve 3 pague 2:3:2"), column("SELECT DES.NUPROMOCAO || ':' || DES.GRUPODESCPROD || ':' || DES.DESCRPROMOCAO || ':' || DEP.LEVE || ':' || DEP.PAGUE FROM TGFDES DES JOIN TGFDEP DEP ON DEP.NUPROMOCAO = DES.NUPROMOCAO"));
		assertEquals(Arrays.asList("1"), column("SELECT COUNT(*) FROM TGFDES"));
		// Product 101 joins VERAO and product 100 comes out with an empty group, so group
		// membership follows the request's list.
		assertEquals(Arrays.asList("100:", "101:VERAO"), column("SELECT CODPROD || ':' || GRUPODESCPROD FROM TGFPRO ORDER BY CODPROD"));
		// VERAO is listed once among the promotion groups.
		assertEquals("{\"gruposPromocao\":[\"VERAO\"]}", json("PromocoesSP.getGruposPromocoes", "{}"));
	}

	/**
	 * An empty list of products to ignore filters nothing out.
	 */
	@Test
	public void getProdutoProdutosComListaIgnorarVazia() throws Throwable {
		sql("INSERT INTO TGFPRO (CODPROD, DESCRPROD, GRUPODESCPROD) VALUES (100, 'PARAFUSO', 'VERAO')");
		// Product 100 has no product group, so descrgrupoprod is null.
		assertEquals("{\"produtosDesconto\":[{\"codprod\":100,\"descrprod\":\"PARAFUSO\",\"grupodescprod\":\"VERAO\",\"descrgrupoprod\":null}]}",
				json("PromocoesSP.getProdutoProdutos", "{\"grupoDesconto\":\"VERAO\",\"produtosIgnorar\":[]}"));
	}
}

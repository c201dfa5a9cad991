/*
 * Tests the purchase lead-time service. In the fixture built by compras, TGFVAR links each
 * receiving note item to the purchase order item it came from. getLeadTimeCompra reports, per
 * product, the shortest and longest days between the order and its receipt, next to the product's
 * stored LEADTIME. Company and product-group filters narrow the rows. getLeadTimeCompraFornecedor
 * breaks one product down by supplier from a start date. updateLeadTimeCompra writes the chosen
 * value to TGFPRO when the company is 0, and to the company's TGFPEM row otherwise.
 */
package br.com.meldaria.mgecomercial.model.facades;

import static org.junit.Assert.assertEquals;

import br.com.meldaria.ws.HostTestSupport;

import java.util.Arrays;

import org.jdom.Element;
import org.junit.Test;

/** LeadTimeCompraSP from the host's start. */
public class LeadTimeCompraSPBeanTest extends HostTestSupport {

	/** Product 10 bought twice from partner 5 (orders 1, 2 received by notes 3, 4 after 4 and 10 days), product 11 once. */
	private void compras() throws Exception {
		sql("INSERT INTO TSIEMP (CODEMP) VALUES (1)", "INSERT INTO TGFPAR (CODPARC, NOMEPARC) VALUES (5, 'FORNECEDOR')",
				"INSERT INTO TGFPRO (CODPROD, DESCRPROD, LEADTIME, CODGRUPOPROD) VALUES (10, 'PARAFUSO', 3, 1)", "INSERT INTO TGFPRO (CODPROD, DESCRPROD, LEADTIME, CODGRUPOPROD) VALUES (11, 'PORCA', 0, 2)",
				"INSERT INTO TGFCAB (NUNOTA, CODEMP, CODPARC, TIPMOV, DTNEG, DTENTSAI) VALUES (1, 1, 5, 'O', DATE '2024-01-01', NULL)",
				"INSERT INTO TGFCAB (NUNOTA, CODEMP, CODPARC, TIPMOV, DTNEG, DTENTSAI) VALUES (2, 1, 5, 'O', DATE '2024-02-01', NULL)",
				"INSERT INTO TGFCAB (NUNOTA, CODEMP, CODPARC, TIPMOV, DTNEG, DTENTSAI) VALUES (3, 1, 5, 'C', DATE '2024-01-05', DATE '2024-01-05')",
				"INSERT INTO TGFCAB (NUNOTA, CODEMP, CODPARC, TIPMOV, DTNEG, DTENTSAI) VALUES (4, 1, 5, 'C', DATE '2024-02-11', DATE '2024-02-11')",
				"INSERT INTO TGFITE (NUNOTA, SEQUENCIA, CODEMP, CODPROD) VALUES (3, 1, 1, 10)", "INSERT INTO TGFITE (NUNOTA, SEQUENCIA, CODEMP, CODPROD) VALUES (4, 1, 1, 10)",
				"INSERT INTO TGFITE (NUNOTA, SEQUENCIA, CODEMP, CODPROD) VALUES (4, 2, 1, 11)",
				"INSERT INTO TGFVAR (NUNOTA, SEQUENCIA, NUNOTAORIG, SEQUENCIAORIG) VALUES (3, 1, 1, 1)", "INSERT INTO TGFVAR (NUNOTA, SEQUENCIA, NUNOTAORIG, SEQUENCIAORIG) VALUES (4, 1, 2, 1)",
				"INSERT INTO TGFVAR (NUNOTA, SEQUENCIA, NUNOTAORIG, SEQUENCIAORIG) VALUES (4, 2, 2, 2)");
	}

	/**
	 * Joins the four fields, so one assertion compares a whole row.
	 */
	private static String prazos(Element entity) {
		return entity.getChildText("CODPROD") + ":" + entity.getChildText("MENORPRAZO") + ":" + entity.getChildText("MAIORPRAZO") + ":" + entity.getChildText("LEADTIME");
	}

	@Test
	public void getLeadTimeCompraMedeOPrazoEntrePedidoENota() throws Throwable {
		compras();
		Element entities = call("LeadTimeCompraSP.getLeadTimeCompra", "<requestBody><params/></requestBody>").getChild("entities");
		assertEquals(2, entities.getChildren().size());
		// Product 10 was received after 4 and 10 days, which gives a minimum of 4 and a maximum of
		// 10. Its stored LEADTIME of 3 is echoed unchanged.
		assertEquals("10:4:10:3", prazos((Element) entities.getChildren().get(0)));
		// Product 11 appears only on note 4, so its one 10-day receipt is both its minimum and its
		// maximum.
		assertEquals("11:10:10:0", prazos((Element) entities.getChildren().get(1)));

		// The personal filter on product group 1 keeps only product 10. Grouping by company
		// returns CODEMP 1.
		entities = call("LeadTimeCompraSP.getLeadTimeCompra", "<requestBody><params codEmp='1' agrupaEmpresa='true'><personalFilter><expression>Produto.CODGRUPOPROD = ?</expression>"
				+ "<parameters><parameter type='I'>1</parameter></parameters></personalFilter></params></requestBody>").getChild("entities");
		assertEquals(1, entities.getChildren().size());
		assertEquals("1", ((Element) entities.getChildren().get(0)).getChildText("CODEMP"));

		// The start date leaves out order 1's receipt, so supplier 5 shows only the 10-day case.
		Element fornecedor = call("LeadTimeCompraSP.getLeadTimeCompraFornecedor", "<requestBody><params codProd='10' dtIni='01/02/2024'/></requestBody>").getChild("entities").getChild("entity");
		assertEquals("5:10:10", fornecedor.getChildText("CODPARC") + ":" + fornecedor.getChildText("MENORPRAZO") + ":" + fornecedor.getChildText("MAIORPRAZO"));
	}

	@Test
	public void updateLeadTimeCompraGravaNoProdutoOuNaEmpresaConformeACondicao() throws Throwable {
		compras();
		sql("INSERT INTO TGFPEM (CODEMP, CODPROD, LEADTIME) VALUES (1, 11, 20)");
		// The item with CODEMP 0 updates product 10 in TGFPRO, from 3 to 10. The items with CODEMP
		// 1 go to TGFPEM: the (1, 10) row gets 10, while the existing (1, 11) row at 20 is left
		// unchanged.
		call("LeadTimeCompraSP.updateLeadTimeCompra", "<requestBody><params dpAtualizarQuando='A' dpTipoAtualizacao='A'><itens>"
				+ "<item CODPROD='10' CODEMP='0' LEADTIME='3' MENORPRAZO='4' MAIORPRAZO='10'/>" + "<item CODPROD='11' CODEMP='1' LEADTIME='20' MAIORPRAZO='10'/>"
				+ "<item CODPROD='10' CODEMP='1' LEADTIME='0' MAIORPRAZO='10'/></itens></params></requestBody>");
		assertEquals(Arrays.asList("10:10", "11:0"), column("SELECT CODPROD || ':' || LEADTIME FROM TGFPRO ORDER BY CODPROD"));
		assertEquals(Arrays.asList("1:10:10", "1:11:20"), column("SELECT CODEMP || ':' || CODPROD || ':' || LEADTIME FROM TGFPEM ORDER BY CODPROD"));
	}
}

/*
 * Checks promotional discounts. A batch creates one discount per partner and product, and one
 * partner's discounts are copied from one period to another partner and period. It also lists the
 * controls a product can be discounted by.
 */
package br.com.meldaria.mgecomercial.model.facades;

import static org.junit.Assert.assertEquals;

import br.com.meldaria.ws.HostTestSupport;

import java.util.Arrays;

import org.jdom.Element;
import org.junit.Test;

/** DescontosPromocionaisSP from the host's start. */
public class DescontosPromocionaisSPBeanTest extends HostTestSupport {

	@Test
	public void incluiCopiaDescontosEListaControlesDoProduto() throws Throwable {
		// Product 100 keeps its controls as text split by line breaks, with a blank line between P
		// and M. Product 101 takes lots from stock, where LOTE1 holds 5 and LOTE2 holds none.
		sql("INSERT INTO TGFPRO (CODPROD, TIPCONTEST, LISCONTEST) VALUES (100, 'S', 'P' || CHAR(10) || CHAR(10) || 'M')", "INSERT INTO TGFPRO (CODPROD, TIPCONTEST) VALUES (101, 'L')",
				"INSERT INTO TGFEST (CODEMP, CODPROD, CODLOCAL, CONTROLE, CODPARC, TIPO, ESTOQUE) VALUES (1, 101, 0, 'LOTE1', 0, 'P', 5)",
				"INSERT INTO TGFEST (CODEMP, CODPROD, CODLOCAL, CONTROLE, CODPARC, TIPO, ESTOQUE) VALUES (1, 101, 0, 'LOTE2', 0, 'P', 0)");
		Element resp = call("DescontosPromocionaisSP.incluirVariosDescontos", "<requestBody><param><cabecalho DTINICIAL='01/01/2026' DTFINAL='31/01/2026' CODEMP='1' DESCRPROMOCAO='JANEIRO'/><parceiros><parceiro CODPARC='10'/><parceiro CODPARC='11'/></parceiros>"
				+ "<produtos><produto CODPROD='100' PERCENTUAL='5' VLRDESC='0' VLRVENDA='0' PERCDESCBONIF='0'/></produtos></param></requestBody>");
		// Two partners times one product gives two discounts.
		assertEquals("2", resp.getAttributeValue("qtdDescontos"));
		call("DescontosPromocionaisSP.copiarDescontosPromocionais", "<requestBody><param dataInicialOrigem='01/01/2026' dataFinalOrigem='31/01/2026' codParcOrigem='11' dataInicialDestino='01/02/2026' dataFinalDestino='28/02/2026' codParcDestino='12'/></requestBody>");
		// Only partner 11's January discount is copied, becoming number 3 for partner 12 and
		// starting in February.
		assertEquals(Arrays.asList("1:10:01", "2:11:01", "3:12:02"), column("SELECT NUPROMOCAO || ':' || CODPARC || ':' || TO_CHAR(DTINICIAL, 'MM') FROM TGFDES ORDER BY NUPROMOCAO"));
		// The blank line yields no entry.
		assertEquals("P,M", controles(100));
		// The lot with zero stock is not listed.
		assertEquals("LOTE1", controles(101));
	}

	/**
	 * Joins the data text of each returned control with commas, in the order returned.
	 */
	private String controles(int codProd) throws Throwable {
		StringBuilder sb = new StringBuilder();
		for (Object c : call("DescontosPromocionaisSP.buscarControleProduto", "<requestBody><param codProd='" + codProd + "'/></requestBody>").getChild("lista").getChildren()) {
			sb.append(sb.length() == 0 ? "" : ",").append(((Element) c).getChildText("data"));
		}
		return sb.toString();
	}
}

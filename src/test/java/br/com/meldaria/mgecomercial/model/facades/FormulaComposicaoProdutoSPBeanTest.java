/*
 * Checks the product-formula service on one recipe: product 1 made from 2 KG of product 2 and 3 UN
 * of product 3, each with cost rows by date. Both calls take the same params. The test reads the
 * first raw-material summary line and the cost totals.
 */
package br.com.meldaria.mgecomercial.model.facades;

import static org.junit.Assert.assertEquals;

import br.com.meldaria.ws.HostTestSupport;

import org.jdom.Element;
import org.junit.Test;

/** FormulaComposicaoProdutoSP from the host's start. */
public class FormulaComposicaoProdutoSPBeanTest extends HostTestSupport {

	@Test
	public void resumoECustosDaFormulaSomamAsMateriasPrimas() throws Throwable {
		sql("INSERT INTO TSIPAR (CHAVE, CODUSU, TIPO, LOGICO) VALUES ('com.custo.medio.soma', 0, 'L', 'N')",
				"INSERT INTO TGFPRO (CODPROD, DESCRPROD, DECQTD) VALUES (1, 'BOLO', 0)", "INSERT INTO TGFPRO (CODPROD, DESCRPROD, DECQTD) VALUES (2, 'FARINHA', 3)", "INSERT INTO TGFPRO (CODPROD, DESCRPROD, DECQTD) VALUES (3, 'OVO', 0)",
				"INSERT INTO TGFICP (CODPROD, CODLOCAL, CONTROLE, VARIACAO, CODMATPRIMA, CODLOCALMP, CONTROLEMP, CODVOL, QTDMISTURA) VALUES (1, 0, ' ', 1, 2, 0, ' ', 'KG', 2)",
				"INSERT INTO TGFICP (CODPROD, CODLOCAL, CONTROLE, VARIACAO, CODMATPRIMA, CODLOCALMP, CONTROLEMP, CODVOL, QTDMISTURA) VALUES (1, 0, ' ', 1, 3, 0, ' ', 'UN', 3)",
				"INSERT INTO TGFCUS (CODPROD, CODEMP, CODLOCAL, CONTROLE, DTATUAL, CUSGER, CUSREP, CUSVARIAVEL) VALUES (2, 1, 0, ' ', DATE '2020-01-01', 1, 1, 1)",
				"INSERT INTO TGFCUS (CODPROD, CODEMP, CODLOCAL, CONTROLE, DTATUAL, CUSGER, CUSREP, CUSVARIAVEL) VALUES (2, 1, 0, ' ', DATE '2021-01-01', 5, 6, 1)",
				"INSERT INTO TGFCUS (CODPROD, CODEMP, CODLOCAL, CONTROLE, DTATUAL, CUSGER, CUSREP, CUSVARIAVEL) VALUES (3, 1, 0, ' ', DATE '2021-01-01', 10, 8, 2)",
				"INSERT INTO TGFCUS (CODPROD, CODEMP, CODLOCAL, CONTROLE, DTATUAL, CUSGER, CUSREP, CUSVARIAVEL, VLRVENDAFIXO) VALUES (1, 1, 0, ' ', DATE '2021-01-01', 30, 31, 4, 99)");
		String params = "<requestBody><params codProd='1' codLocal='0' variacao='1' controle=' '/></requestBody>";
		Element farinha = (Element) call("FormulaComposicaoProdutoSP.getResumoMateriaPrima", params).getChild("resumoMps").getChildren().get(0);
		// The expected shares follow from the latest cost rows only. General cost is 5×2 = 10 for
		// flour and 10×3 = 30 for egg, so 10/40 = 25.00%. Replacement cost is 6×2 = 12 and 8×3 =
		// 24, so 12/36 = 33.33%. The older 2020 row for product 2 plays no part, and decQtd 3 is
		// the flour's DECQTD.
		assertEquals("FARINHA 3 25.00 33.33", farinha.getAttributeValue("descrProd") + " " + farinha.getAttributeValue("decQtd") + " " + farinha.getAttributeValue("percCusGer") + " " + farinha.getAttributeValue("percCusRep"));
		Element custo = call("FormulaComposicaoProdutoSP.getCustos", params).getChild("custo");
		assertEquals(30, Double.valueOf(custo.getAttributeValue("cusGerUlt")).intValue());
		// cusGerUlt is product 1's own last general cost, 30, while cusGerCalc is the mix total 10
		// + 30 = 40, worked out from the same figures as above.
		assertEquals(40, Double.valueOf(custo.getAttributeValue("cusGerCalc")).intValue());
	}
}

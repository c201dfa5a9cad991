/*
 * Checks that the price-simulation service reads costs, margin, table price and last-purchase
 * figures from seeded tables. Parameters set cost control by company only, plus a fixed decimal
 * count. Two cost dates and two table versions are seeded, so the newest of each must be picked.
 * num() reduces each returned value to an int, so the assertions need not match the decimal scale.
 */
package br.com.meldaria.mgecomercial.model.facades;

import static org.junit.Assert.assertEquals;

import br.com.meldaria.ws.HostTestSupport;

import java.math.BigDecimal;

import org.jdom.Element;
import org.junit.Test;

/** NegociacaoSimulacaoPrecoSP from the host's start. */
public class NegociacaoSimulacaoPrecoSPBeanTest extends HostTestSupport {

	private static int num(Element e, String name) {
		// intValue truncates, so a returned 4.9 would compare as 4.
		return new BigDecimal(e.getChildText(name)).intValue();
	}

	@Test
	public void simulacaoLeCustosMargemPrecoEUltimaCompra() throws Throwable {
		sql("INSERT INTO TSIPAR (CHAVE, CODUSU, TIPO, LOGICO) VALUES ('controla.custo.local', 0, 'L', 'N')", "INSERT INTO TSIPAR (CHAVE, CODUSU, TIPO, LOGICO) VALUES ('controla.custo.controle', 0, 'L', 'N')",
				"INSERT INTO TSIPAR (CHAVE, CODUSU, TIPO, LOGICO) VALUES ('controla.custo.empresa', 0, 'L', 'S')", "INSERT INTO TSIPAR (CHAVE, CODUSU, TIPO, NUMDEC) VALUES ('com.custo.fixo', 0, 'F', 5)",
				"INSERT INTO TGFEMP (CODEMP, PERCPIS, PERCCOFINS, PERCCSL) VALUES (1, 1, 3, 2)", "INSERT INTO TGFPRO (CODPROD, MARGLUCRO, COMVEND) VALUES (100, 30, 2)",
				"INSERT INTO TGFTAB (NUTAB, CODTAB, DTVIGOR) VALUES (1, 0, DATE '2020-01-01')", "INSERT INTO TGFTAB (NUTAB, CODTAB, DTVIGOR) VALUES (2, 0, DATE '2021-01-01')",
				"INSERT INTO TGFEXC (NUTAB, CODPROD, CODLOCAL, CONTROLE, VLRVENDA) VALUES (2, 100, 0, ' ', 25)",
				"INSERT INTO TGFCUS (CODPROD, CODEMP, CODLOCAL, CONTROLE, DTATUAL, CUSGER, CUSREP, CUSVARIAVEL) VALUES (100, 1, 0, ' ', DATE '2021-01-01', 10, 12, 3)",
				"INSERT INTO TGFCUS (CODPROD, CODEMP, CODLOCAL, CONTROLE, DTATUAL, CUSGER, CUSREP, CUSVARIAVEL) VALUES (100, 1, 0, ' ', DATE '2020-01-01', 8, 9, 3)",
				"INSERT INTO TGFCAB (NUNOTA, CODEMP, TIPMOV, DTENTSAI, VLRFRETE) VALUES (7, 1, 'C', DATE '2021-02-01', 10)",
				"INSERT INTO TGFITE (NUNOTA, SEQUENCIA, CODPROD, CODLOCALORIG, CONTROLE, QTDNEG, VLRUNIT, VLRTOT, VLRIPI) VALUES (7, 1, 100, 0, ' ', 10, 20, 200, 20)");
		Element simples = call("NegociacaoSimulacaoPrecoSP.calcularVlrOrigMetodoSimples", "<requestBody><criterio codProd='100' codTab='0' codEmp='1'/></requestBody>").getChild("indices");
		// Costs 10, 12 and 3 come from the newer cost row, not the older one's 8 and 9. The margin
		// of 30 comes from the product, and the price 25 from table version 2, the newer of the
		// CODTAB 0 versions.
		assertEquals("10 12 3 30 25", num(simples, "vlrCusGer") + " " + num(simples, "vlrCusRep") + " " + num(simples, "vlrCusVar") + " " + num(simples, "margemLucro") + " " + num(simples, "precoTab"));
		// Replacement cost alone, again taken from the newer cost row.
		assertEquals(12, new BigDecimal(call("NegociacaoSimulacaoPrecoSP.getCustoReposicao", "<requestBody><criterio codProd='100' codEmp='1'/></requestBody>").getChildText("cusRep")).intValue());
		Element orig = call("NegociacaoSimulacaoPrecoSP.calcularValoresOriginais", "<requestBody><criterio codProd='100' codEmp='1'/></requestBody>").getChild("indices");
		// These figures come from purchase note 7: unit 20, items 200. Freight 10 and IPI 20
		// appear as 5 and 10, their percentages of the 200 total, and vlrTabZero is table 0's
		// price of 25.
		assertEquals("20 200 5 10 4 25", num(orig, "vlrUnit") + " " + num(orig, "vlrTotalItens") + " " + num(orig, "vlrFrete") + " " + num(orig, "vlrIPI") + " " + num(orig, "vlrCofins") + " " + num(orig, "vlrTabZero"));
	}
}

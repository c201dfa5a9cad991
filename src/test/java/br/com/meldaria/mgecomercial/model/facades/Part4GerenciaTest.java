package br.com.meldaria.mgecomercial.model.facades;

import static org.junit.Assert.assertEquals;

import br.com.meldaria.ws.HostTestSupport;

import java.util.Arrays;

import org.jdom.Element;
import org.junit.Test;

/** GerenciaParceiroSP and GerenciaVendedoreSP from the host's start. */
public class Part4GerenciaTest extends HostTestSupport {

	@Test
	public void ultimaNegociacaoDoParceiroEProdutosNegociadosNoGrupo() throws Throwable {
		sql("INSERT INTO TGFPAR (CODPARC) VALUES (5)", "INSERT INTO TGFPRO (CODPROD, DESCRPROD, CODGRUPOPROD, PESOBRUTO) VALUES (10, 'AGUA', 1, 2)",
				"INSERT INTO TGFPRO (CODPROD, DESCRPROD, CODGRUPOPROD) VALUES (11, 'SUCO', 9)",
				"INSERT INTO TGFCAB (NUNOTA, STATUSNOTA, DTNEG) VALUES (1, 'L', DATE '2024-03-01')", "INSERT INTO TGFCAB (NUNOTA, STATUSNOTA, DTNEG) VALUES (2, 'L', DATE '2024-04-01')",
				"INSERT INTO TGFCAB (NUNOTA, STATUSNOTA, DTNEG) VALUES (3, 'P', DATE '2024-05-01')",
				"INSERT INTO TGFITE (NUNOTA, SEQUENCIA, CODPROD, QTDNEG, VLRTOT) VALUES (1, 1, 10, 3, 30)", "INSERT INTO TGFITE (NUNOTA, SEQUENCIA, CODPROD, QTDNEG, VLRTOT) VALUES (2, 1, 10, 1, 10)",
				"INSERT INTO TGFITE (NUNOTA, SEQUENCIA, CODPROD, QTDNEG, VLRTOT) VALUES (3, 1, 10, 9, 90)", "INSERT INTO TGFITE (NUNOTA, SEQUENCIA, CODPROD, QTDNEG, VLRTOT) VALUES (2, 2, 11, 1, 5)");
		call("GerenciaParceiroSP.atualizarUltNegociacao", "<requestBody><criterio codParc='5' dtUltNeg='10/04/2024'/></requestBody>");
		assertEquals(Arrays.asList("10/04/2024"), column("SELECT TO_CHAR(DTULTNEGOC, 'DD/MM/YYYY') FROM TGFPAR"));
		call("GerenciaVendedoreSP.atualizarUltNegociacao", "<requestBody><criterio codParc='5' dtUltNeg='11/04/2024'/></requestBody>");
		assertEquals(Arrays.asList("11/04/2024"), column("SELECT TO_CHAR(DTULTNEGOC, 'DD/MM/YYYY') FROM TGFPAR"));
		Element grupo = call("GerenciaParceiroSP.getProdutosNoGrupo", "<requestBody><criterio codGrupoProdIni='1' codGrupoProdFim='5'/></requestBody>").getChild("prodGrupos");
		assertEquals(1, grupo.getChildren("prodGrupo").size());
		Element prod = grupo.getChild("prodGrupo");
		assertEquals("10:40:2:8:01/03/2024", prod.getChildText("CODPROD") + ":" + prod.getChildText("SOMAVALOR") + ":" + prod.getChildText("NRONEG") + ":" + prod.getChildText("PESOBRUTO").replace(".0000", "") + ":" + prod.getChildText("PRIMDTNEG"));
	}
}

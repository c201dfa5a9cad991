package br.com.meldaria.mgecomercial.model.facades;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import br.com.meldaria.ws.HostTestSupport;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.jdom.Element;
import org.junit.Test;

/** CompensacaoDevolucaoSP from the host's start: a return title written off against pending titles. */
public class CompensacaoDevolucaoSPBeanTest extends HostTestSupport {

	private static final String COLUNAS = "INSERT INTO TGFFIN (NUFIN, RECDESP, CODMOEDA, VLRLIQUIDO, VLRDESC, VLRJURO, VLRMULTA, VLRINSS, VLRIRF, VLRISS, VLRVENDOR) VALUES ";

	private List<String> baixados(String tipo) throws Throwable {
		Element resposta = call("CompensacaoDevolucaoSP.compensarDevolucao", "<requestBody><compensacao><tipoCompensacao>" + tipo
				+ "</tipoCompensacao><devolucao>10</devolucao><pendencia>11</pendencia><pendencia>12</pendencia><pendencia>13</pendencia></compensacao></requestBody>");
		List<String> nufins = new ArrayList<String>();
		for (Object e : resposta.getChildren("baixado")) {
			nufins.add(((Element) e).getText());
		}
		Collections.sort(nufins);
		return nufins;
	}

	@Test
	public void baixaAsPendenciasQueADevolucaoCobre() throws Throwable {
		sql(COLUNAS + "(10, -1, 0, -150, 0, 0, 0, 0, 0, 0, 0)", COLUNAS + "(11, 1, 0, 100, 0, 0, 0, 0, 0, 0, 0)",
				COLUNAS + "(12, 1, 0, 80, 0, 0, 0, 8, 0, 0, 0)", COLUNAS + "(13, 1, 0, 60, 0, 0, 0, 0, 0, 0, 0)");
		assertEquals(Arrays.asList("10", "11", "12"), baixados("MANUAL"));
		assertEquals(Arrays.asList("10", "11", "12", "13"), baixados("PROPORCIONAL"));

		sql("UPDATE TGFFIN SET CODMOEDA = 2 WHERE NUFIN = 13");
		String erro = failure("CompensacaoDevolucaoSP.compensarDevolucao", "<requestBody><compensacao><tipoCompensacao>MANUAL</tipoCompensacao><devolucao>10</devolucao><pendencia>13</pendencia></compensacao></requestBody>");
		assertTrue(erro, erro.contains("moeda") && erro.contains("NUFIN: 13"));
	}
}

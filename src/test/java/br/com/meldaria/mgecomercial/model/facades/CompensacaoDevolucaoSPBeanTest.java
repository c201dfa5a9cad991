/*
 * Checks the write-off of a return title against pending titles in two compensation modes. It also
 * checks the refusal of a title in another currency, and the discount on an index-currency title
 * settled before its due date. Each call sends one return title with its pending titles, and the
 * answer lists the titles written off as baixado elements.
 */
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

	/**
	 * Shared insert prefix; callers append the values of one title in exactly this column order.
	 */
	private static final String COLUNAS = "INSERT INTO TGFFIN (NUFIN, RECDESP, CODMOEDA, VLRLIQUIDO, VLRDESC, VLRJURO, VLRMULTA, VLRINSS, VLRIRF, VLRISS, VLRVENDOR) VALUES ";

	/**
	 * Compensates return 10 against 11, 12 and 13 in the given mode. Returns the written-off
	 * NUFINs sorted as text, so the order of the answer does not matter.
	 */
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
		// Return 10 holds −150. Pendings hold 100, 80 (with 8 INSS) and 60.
		sql(COLUNAS + "(10, -1, 0, -150, 0, 0, 0, 0, 0, 0, 0)", COLUNAS + "(11, 1, 0, 100, 0, 0, 0, 0, 0, 0, 0)",
				COLUNAS + "(12, 1, 0, 80, 0, 0, 0, 8, 0, 0, 0)", COLUNAS + "(13, 1, 0, 60, 0, 0, 0, 0, 0, 0, 0)");
		// MANUAL writes off the return with 11 and 12 and leaves 13.
		assertEquals(Arrays.asList("10", "11", "12"), baixados("MANUAL"));
		// PROPORCIONAL writes off all three pendings along with the return.
		assertEquals(Arrays.asList("10", "11", "12", "13"), baixados("PROPORCIONAL"));

		sql("UPDATE TGFFIN SET CODMOEDA = 2 WHERE NUFIN = 13");
		// Once title 13 is in currency 2 and the return is not, the call fails. Its message names
		// the currency and the title.
		String erro = failure("CompensacaoDevolucaoSP.compensarDevolucao", "<requestBody><compensacao><tipoCompensacao>MANUAL</tipoCompensacao><devolucao>10</devolucao><pendencia>13</pendencia></compensacao></requestBody>");
		assertTrue(erro, erro.contains("moeda") && erro.contains("NUFIN: 13"));
	}

	@Test
	public void pagamentoAntecipadoEmMoedaIndiceTemODescontoDaCotacaoAteABaixa() throws Throwable {
		String logico = "INSERT INTO TSIPAR (CHAVE, CODUSU, TIPO, LOGICO) VALUES ('";
		// Turns on compensation through settlement and index-based discounts, and turns the other
		// options off. The two integer parameters point receipt and expense write-offs at the
		// active TOPs 700 and 600.
		sql(logico + "mgecom.compensacao.devolucao.usando.acerto', 0, 'L', 'S')", logico + "fin.desconto.utiliza.indice', 0, 'L', 'S')",
				logico + "fin.mostra.valor.moeda.financeiro', 0, 'L', 'N')", logico + "fin.utiliza.sankhyacivil', 0, 'L', 'N')",
				logico + "fin.considera.var.camb.juros.multas', 0, 'L', 'N')", logico + "fin.considera.var.camb.descontos', 0, 'L', 'N')",
				logico + "mgefin.pode.ignorar.atualizacao.pela.moeda', 0, 'L', 'N')", logico + "com.retem.outros.impostos', 0, 'L', 'N')", logico + "com.usa.liberacao.limite', 0, 'L', 'N')",
				"INSERT INTO TSIPAR (CHAVE, CODUSU, TIPO, INTEIRO) VALUES ('com.compensacao.devolucao.baixa.top.receita', 0, 'I', 700)",
				"INSERT INTO TSIPAR (CHAVE, CODUSU, TIPO, INTEIRO) VALUES ('com.compensacao.devolucao.baixa.top.despesa', 0, 'I', 600)",
				"INSERT INTO TGFTOP (CODTIPOPER, DHALTER, TIPMOV, ATIVO) VALUES (600, DATE '2020-01-01', 'G', 'S')", "INSERT INTO TGFTOP (CODTIPOPER, DHALTER, TIPMOV, ATIVO) VALUES (700, DATE '2020-01-01', 'R', 'S')",
				"INSERT INTO TSIMOE (CODMOEDA, TIPMOEDA) VALUES (3, 'V')", "INSERT INTO TSICOT (CODMOEDA, DTMOV, INDICEDESC) VALUES (3, CURRENT_DATE - 1, 0.1)",
				"INSERT INTO TSICOT (CODMOEDA, DTMOV, INDICEDESC) VALUES (3, CURRENT_DATE + 30, 0.2)",
				"INSERT INTO TGFFIN (NUFIN, RECDESP, CODMOEDA, DTVENC, VLRDESDOB, VLRLIQUIDO, VLRDESC, VLRJURO, VLRMULTA, VLRINSS, VLRIRF, VLRISS, VLRVENDOR) VALUES (10, -1, 0, CURRENT_DATE, 1000, -1000, 0, 0, 0, 0, 0, 0, 0)",
				"INSERT INTO TGFFIN (NUFIN, RECDESP, CODMOEDA, DTVENC, VLRDESDOB, VLRLIQUIDO, VLRDESC, VLRJURO, VLRMULTA, VLRINSS, VLRIRF, VLRISS, VLRVENDOR) VALUES (11, 1, 3, CURRENT_DATE + 5, 1000, 1000, 0, 0, 0, 0, 0, 0, 0)");
		// Pending 11 falls due in 5 days and is settled now. This gives 1000 × 0.001 × 5 = 5.00,
		// and the 0.2 quote does not take part.
		call("CompensacaoDevolucaoSP.compensarDevolucao", "<requestBody><compensacao><tipoCompensacao>MANUAL</tipoCompensacao><devolucao>10</devolucao><pendencia>11</pendencia></compensacao></requestBody>");
		// 0.1% a day of the quote up to today, for the 5 days before the due date
		assertEquals(Arrays.asList("5.00"), column("SELECT VLRDESC FROM TGFFIN WHERE NUFIN = 11"));
	}
}

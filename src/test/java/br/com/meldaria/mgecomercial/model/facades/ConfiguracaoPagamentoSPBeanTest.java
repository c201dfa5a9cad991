/*
 * Drives the payment-setup service through the host over note 100, whose total is 300, and sale
 * type 20, which has two instalments. A simulation is saved and then selected as the note's
 * payment form, after which the stored rows are checked. Each test first calls linhas, so every
 * service call sees the same seed rows.
 */
package br.com.meldaria.mgecomercial.model.facades;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import br.com.meldaria.ws.HostTestSupport;

import java.util.Arrays;

import org.junit.Test;

/** ConfiguracaoPagamentoSP from the host's start. */
public class ConfiguracaoPagamentoSPBeanTest extends HostTestSupport {

	/**
	 * Two instalments in due-date order, 01/03 then 31/03. Each has a net value of 155, so
	 * together they come to 310, which is 10 over the note total of 300.
	 */
	private static final String PARCELAS = "<parcela><PARCELA>1</PARCELA><DTVENC>01/03/2024</DTVENC><VALOR>150</VALOR><VALORLIQUIDO>155</VALORLIQUIDO></parcela>"
			+ "<parcela><PARCELA>2</PARCELA><DTVENC>31/03/2024</DTVENC><VALOR>150</VALOR><VALORLIQUIDO>155</VALORLIQUIDO></parcela>";

	private void linhas() throws Exception {
		// Sale type 20 is active with 2 instalments. The note starts on sale type 10, and after
		// the selection the test expects it on 20.
		sql("INSERT INTO TGFTPV (CODTIPVENDA, DHALTER, DESCRTIPVENDA, ATIVO, NROPARCELAS, TIPOJURSIM) VALUES (20, TIMESTAMP '2024-01-01 00:00:00', '2X', 'S', 2, 'S')",
				"INSERT INTO TGFCAB (NUNOTA, CODTIPVENDA, DTNEG, VLRNOTA, STATUSNOTA) VALUES (100, 10, TIMESTAMP '2024-03-01 00:00:00', 300, 'A')");
	}

	@Test
	public void salvaESelecionaASimulacaoRateandoADiferencaDoTotal() throws Throwable {
		linhas();
		call("ConfiguracaoPagamentoSP.salvaSimulacao", "<requestBody><simulacao NUNOTA='100' CODTIPVENDA='20' TAXAJURO='5'>" + PARCELAS + "</simulacao></requestBody>");
		call("ConfiguracaoPagamentoSP.selecionaFormaPagamento", "<requestBody><formaPagamento><NUNOTA>100</NUNOTA><CODTIPVENDA>20</CODTIPVENDA></formaPagamento></requestBody>");
		assertEquals(Arrays.asList("20"), column("SELECT CODTIPVENDA FROM TGFCAB"));
		// The 10 over the total comes off the instalments: each net 155 is stored as 150.00, so
		// they sum to the note's 300. Each row also keeps the rate 5 from the TAXAJURO attribute.
		assertEquals(Arrays.asList("1:150.00:5", "2:150.00:5"), column("SELECT PARCELA || ':' || VALORLIQUIDO || ':' || TAXAJURO FROM TGFSFP ORDER BY PARCELA"));
	}

	@Test
	public void salvaSimulacaoRecusaParcelasForaDaOrdemDosVencimentos() throws Throwable {
		linhas();
		// The three replaces swap the instalment numbers through a temporary 9. Instalment 1 now
		// falls due on 31/03 and instalment 2 on 01/03.
		String erro = failure("ConfiguracaoPagamentoSP.salvaSimulacao", "<requestBody><simulacao NUNOTA='100' CODTIPVENDA='20'>" + PARCELAS.replace("<PARCELA>1<", "<PARCELA>9<").replace("<PARCELA>2<", "<PARCELA>1<").replace("<PARCELA>9<", "<PARCELA>2<")
				+ "</simulacao></requestBody>");
		assertTrue(erro, erro.contains("ordem crescente"));
		// The refused save leaves no instalment rows behind.
		assertEquals(Arrays.asList("0"), column("SELECT COUNT(*) FROM TGFSFP"));
	}

	@Test
	public void selecionaSemSimulacaoSalvaFalha() throws Throwable {
		linhas();
		// Selecting needs a saved simulation, and the seed rows alone only yield this error.
		assertTrue(failure("ConfiguracaoPagamentoSP.selecionaFormaPagamento", "<requestBody><formaPagamento><NUNOTA>100</NUNOTA><CODTIPVENDA>20</CODTIPVENDA></formaPagamento></requestBody>")
				.startsWith("Não há parcelas de simulações salvas"));
	}
}

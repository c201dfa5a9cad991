/*
 * Checks how the purchase lead-time job turns order-to-receipt delays into LEADTIME values. Each
 * case pairs an order (TIPMOV 'O', dated by DTNEG) with a purchase (TIPMOV 'C', dated by DTENTSAI)
 * through TGFVAR, so the delay is the gap in days between them. The first two cases put a schedule
 * with a null or broken config beside a valid one and expect the valid one to still run. The third
 * writes the result per company into TGFPEM instead of TGFPRO.
 */
package br.com.meldaria.mgecomercial.model.facades;

import static org.junit.Assert.assertEquals;

import br.com.meldaria.ws.HostTestSupport;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;

import org.junit.Test;

/** AgendadorLeadTimeCompraJobBean.onSchedule from the host's start. */
public class AgendadorLeadTimeCompraJobBeanTest extends HostTestSupport {

	@Test
	public void atualizaOLeadTimeMaiorQueOAtualMesmoComOutroAgendamentoSemConfiguracao() throws Throwable {
		// The same Base64-encoded JSON config, with period 3, is what the job reads from CONFIG in
		// all three tests.
		String config = Base64.getEncoder().encodeToString("{\"dpTipoAtualizacao\":\"A\",\"dpAtualizarQuando\":\"A\",\"periodo\":3}".getBytes(StandardCharsets.UTF_8));
		// Order 1 to purchase 3 is 40 - 36 = 4 days for product 10; order 2 to purchase 4 is 20 -
		// 10 = 10 days for products 10 and 11.
		sql("INSERT INTO TSIAGT (NUAGENDAMENTO, TIPOAGE, SEQUENCIA, DHPROXEXEC, CONFIG) VALUES (1, 'LTC', 1, SYSDATE - 1, NULL), (2, 'LTC', 1, SYSDATE - 1, '" + config + "')",
				"INSERT INTO TSIEMP (CODEMP) VALUES (1)", "INSERT INTO TGFPAR (CODPARC, NOMEPARC) VALUES (5, 'FORNECEDOR')",
				"INSERT INTO TGFPRO (CODPROD, DESCRPROD, LEADTIME) VALUES (10, 'PARAFUSO', 3), (11, 'PORCA', 20)",
				"INSERT INTO TGFCAB (NUNOTA, CODEMP, CODPARC, TIPMOV, DTNEG, DTENTSAI) VALUES (1, 1, 5, 'O', TRUNC(SYSDATE) - 40, NULL), (2, 1, 5, 'O', TRUNC(SYSDATE) - 20, NULL), "
						+ "(3, 1, 5, 'C', TRUNC(SYSDATE) - 36, TRUNC(SYSDATE) - 36), (4, 1, 5, 'C', TRUNC(SYSDATE) - 10, TRUNC(SYSDATE) - 10)",
				"INSERT INTO TGFITE (NUNOTA, SEQUENCIA, CODEMP, CODPROD) VALUES (3, 1, 1, 10), (4, 1, 1, 10), (4, 2, 1, 11)",
				"INSERT INTO TGFVAR (NUNOTA, SEQUENCIA, NUNOTAORIG, SEQUENCIAORIG) VALUES (3, 1, 1, 1), (4, 1, 2, 1), (4, 2, 2, 2)");
		call("AgendadorLeadTimeCompraJobBean.onSchedule", null);
		// Product 10 goes from 3 to 10; product 11 keeps 20 because its 10-day delay is below the
		// stored value.
		assertEquals(Arrays.asList("10:10", "11:20"), column("SELECT CODPROD || ':' || LEADTIME FROM TGFPRO ORDER BY CODPROD"));
	}

	@Test
	public void atualizaOLeadTimeMesmoComOutroAgendamentoDeConfiguracaoInvalida() throws Throwable {
		// Truncated JSON, so schedule 1's config cannot be parsed.
		String invalida = Base64.getEncoder().encodeToString("{\"periodo\":".getBytes(StandardCharsets.UTF_8));
		String config = Base64.getEncoder().encodeToString("{\"dpTipoAtualizacao\":\"A\",\"dpAtualizarQuando\":\"A\",\"periodo\":3}".getBytes(StandardCharsets.UTF_8));
		sql("INSERT INTO TSIAGT (NUAGENDAMENTO, TIPOAGE, SEQUENCIA, DHPROXEXEC, CONFIG) VALUES (1, 'LTC', 1, SYSDATE - 1, '" + invalida + "'), (2, 'LTC', 1, SYSDATE - 1, '" + config + "')",
				"INSERT INTO TSIEMP (CODEMP) VALUES (1)", "INSERT INTO TGFPAR (CODPARC, NOMEPARC) VALUES (5, 'FORNECEDOR')",
				"INSERT INTO TGFPRO (CODPROD, DESCRPROD, LEADTIME) VALUES (10, 'PARAFUSO', 3)",
				"INSERT INTO TGFCAB (NUNOTA, CODEMP, CODPARC, TIPMOV, DTNEG, DTENTSAI) VALUES (1, 1, 5, 'O', TRUNC(SYSDATE) - 40, NULL), (3, 1, 5, 'C', TRUNC(SYSDATE) - 36, TRUNC(SYSDATE) - 36)",
				"INSERT INTO TGFITE (NUNOTA, SEQUENCIA, CODEMP, CODPROD) VALUES (3, 1, 1, 10)",
				"INSERT INTO TGFVAR (NUNOTA, SEQUENCIA, NUNOTAORIG, SEQUENCIAORIG) VALUES (3, 1, 1, 1)");
		call("AgendadorLeadTimeCompraJobBean.onSchedule", null);
		// The single 4-day delay is above the stored 3, so it replaces it.
		assertEquals(Arrays.asList("10:4"), column("SELECT CODPROD || ':' || LEADTIME FROM TGFPRO ORDER BY CODPROD"));
	}

	@Test
	public void agrupandoPorEmpresaGravaOLeadTimeDeCadaEmpresa() throws Throwable {
		// preserveCompanyName set to true switches the write to one row per company.
		String config = Base64.getEncoder().encodeToString("{\"dpTipoAtualizacao\":\"A\",\"dpAtualizarQuando\":\"A\",\"periodo\":3,\"preserveCompanyName\":true}".getBytes(StandardCharsets.UTF_8));
		// Here the two order-purchase pairs belong to different companies: 4 days in company 1 and
		// 10 days in company 2.
		sql("INSERT INTO TSIAGT (NUAGENDAMENTO, TIPOAGE, SEQUENCIA, DHPROXEXEC, CONFIG) VALUES (2, 'LTC', 1, SYSDATE - 1, '" + config + "')",
				"INSERT INTO TSIEMP (CODEMP) VALUES (1), (2)", "INSERT INTO TGFPAR (CODPARC, NOMEPARC) VALUES (5, 'FORNECEDOR')",
				"INSERT INTO TGFPRO (CODPROD, DESCRPROD, LEADTIME) VALUES (10, 'PARAFUSO', 3)",
				"INSERT INTO TGFCAB (NUNOTA, CODEMP, CODPARC, TIPMOV, DTNEG, DTENTSAI) VALUES (1, 1, 5, 'O', TRUNC(SYSDATE) - 40, NULL), (2, 2, 5, 'O', TRUNC(SYSDATE) - 20, NULL), "
						+ "(3, 1, 5, 'C', TRUNC(SYSDATE) - 36, TRUNC(SYSDATE) - 36), (4, 2, 5, 'C', TRUNC(SYSDATE) - 10, TRUNC(SYSDATE) - 10)",
				"INSERT INTO TGFITE (NUNOTA, SEQUENCIA, CODEMP, CODPROD) VALUES (3, 1, 1, 10), (4, 1, 2, 10)",
				"INSERT INTO TGFVAR (NUNOTA, SEQUENCIA, NUNOTAORIG, SEQUENCIAORIG) VALUES (3, 1, 1, 1), (4, 1, 2, 1)");
		call("AgendadorLeadTimeCompraJobBean.onSchedule", null);
		// Company 1 gets 4 and company 2 gets 10, each from its own pair.
		assertEquals(Arrays.asList("1:10:4", "2:10:10"), column("SELECT CODEMP || ':' || CODPROD || ':' || LEADTIME FROM TGFPEM ORDER BY CODEMP"));
		// The product's own lead time stays at 3.
		assertEquals(Arrays.asList("10:3"), column("SELECT CODPROD || ':' || LEADTIME FROM TGFPRO"));
	}
}

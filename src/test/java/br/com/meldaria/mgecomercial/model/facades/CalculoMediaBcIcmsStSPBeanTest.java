/*
 * Queues the average-value process for product 10 at reference 15/03/2024 and checks what it
 * wrote. Only product 10's row is written with search type 1. Product 20's existing row keeps its
 * value and a null search type, because codProd limits the run.
 */
package br.com.meldaria.mgecomercial.model.facades;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import br.com.meldaria.ws.HostTestSupport;

import java.util.Arrays;

import org.junit.Test;

/** CalculoMediaBcIcmsStSP from the host's start: the queued process averages one product's sales of the three months before the reference. */
public class CalculoMediaBcIcmsStSPBeanTest extends HostTestSupport {

	@Test
	public void buscarCalculoMediaProcessaSoOProdutoPedido() throws Throwable {
		// Each sale counts VLRTOT less VLRDESC, so note 2 adds 15 − 5 = 10. Product 20 also sells
		// on note 1 but is not asked for.
		sql("INSERT INTO TSIPAR (CHAVE, CODUSU, TIPO, LOGICO) VALUES ('com.impostos.por.empresa', 0, 'L', 'N')",
				"INSERT INTO TGFSTMV (NROUNICO, ATIVO, SUBSTCOMPVEND, SUBSTVENDA, SUBSTCOMPRA) VALUES (1, 'S', 'S', 'S', 'N')", "INSERT INTO TGFSTMVEMP (NROUNICO, CODEMP) VALUES (1, 1)",
				"INSERT INTO TGFPRO (CODPROD, ATIVO, CODVOL, TIPSUBST) VALUES (10, 'S', 'UN', 'A'), (20, 'S', 'UN', 'V')",
				"INSERT INTO TGFCAB (NUNOTA, CODEMP, DTNEG, TIPMOV, STATUSNOTA) VALUES (1, 1, DATE '2024-02-10', 'V', 'L'), (2, 1, DATE '2023-12-31', 'V', 'L'), (3, 1, DATE '2024-03-01', 'V', 'L')",
				"INSERT INTO TGFITE (NUNOTA, SEQUENCIA, CODPROD, QTDNEG, VLRTOT, VLRDESC) VALUES (1, 1, 10, 2, 30, 0), (2, 1, 10, 1, 15, 5), (3, 1, 10, 1, 100, 0), (1, 2, 20, 1, 9, 0)",
				"INSERT INTO TGFSTMVPRO (CODEMP, REFERENCIA, CODPROD, VLRMEDIOMES) VALUES (1, DATE '2024-03-01', 20, 1)");
		// The answer's text is the process id.
		String idProc = call("CalculoMediaBcIcmsStSP.buscarCalculoMedia", "<requestBody><params nroUnico='1' referencia='15/03/2024' codProd='10' codUsu='0'/></requestBody>").getText();
		// The id must be 32 uppercase hexadecimal digits.
		assertTrue(idProc, idProc.matches("[0-9A-F]{32}"));
		// Notes of December to February count, the one of March does not: (30 + 10) / 3.
		assertEquals(Arrays.asList("10:1:13.33", "20::1"), column("SELECT CODPROD || ':' || TIPOBUSCA || ':' || VLRMEDIOMES FROM TGFSTMVPRO ORDER BY CODPROD"));
		// A single history row records the run, marked as not automatic.
		assertEquals(Arrays.asList("N"), column("SELECT AUTOMATICO FROM TGFSTMVH"));
	}
}

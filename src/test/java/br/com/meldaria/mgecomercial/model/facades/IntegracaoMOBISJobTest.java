/*
 * Runs the integration job twice on one saved configuration with an interval of 30. The first run
 * tries import 4, which is marked for reprocessing, and, not finding PO_1.txt, records the error
 * and resets the flag. The same run imports a new confirmation file against the ROWS purchase
 * order and leaves an ULTEXECINTMOBIS row. The test then sets every flag back to S and calls the
 * job again at once. Both rows must still read S, which shows that nothing ran within the
 * interval.
 */
package br.com.meldaria.mgecomercial.model.facades;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import br.com.meldaria.ws.HostTestSupport;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;

/** IntegracaoMOBISJob.onSchedule from the host's start: processes the files, then waits for its interval. */
public class IntegracaoMOBISJobTest extends HostTestSupport {

	@Test
	public void processaOsArquivosMarcadosERespeitaOIntervalo() throws Throwable {
		File processar = Files.createTempDirectory("mobis").toFile();
		File processados = Files.createTempDirectory("mobisok").toFile();
		call("IntegracaoMOBISSP.salvarConfigIntegracao", "<requestBody><params pastaArquivosParaProcessar='" + processar + "' pastaArquivosProcessados='" + processados + "' intervaloExecucao='30' emailsParaErros='ok@empresa.com'/></requestBody>");
		sql("INSERT INTO TSIPAR (CHAVE, CODUSU, TIPO, LOGICO) VALUES ('com.usa.importacao.pedido.kia', 0, 'L', 'S')", "INSERT INTO TGFIMB (NUIMP, NOMEARQ, REPROCESSAR) VALUES (4, 'PO_1.txt', 'S')");
		// Beside it, a valid order confirmation of Purchase Order ORD1's first item.
		sql(IntegracaoMOBISSPBeanTest.ROWS);
		// Confirms item 0001 of ORD1 for part A with quantity 0000008 and price 0001250. The query
		// below expects that price back as 12.50 on product 10.
		IntegracaoMOBISSPBeanTest.arquivo(processar, "OFF", IntegracaoMOBISSPBeanTest.linha(1, "ORD1", 19, "20261201", 68, "0001", 73, "PART-A", 104, "0000008", 118, "0001250", 125, "OK"));
		call("IntegracaoMOBISJob.onSchedule", null);
		String registro = column("SELECT REPROCESSAR || ':' || MSG FROM TGFIMB WHERE NUIMP = 4").get(0);
		assertTrue(registro, registro.startsWith("N:") && registro.contains("Arquivo PO_1.txt não existe."));
		// The confirmation file creates note 101 on operation 402. Its link row has sequence 1,
		// and its item has product 10.
		assertEquals(Arrays.asList("OFF_1.txt:1:101:402:1:10:12.50"), column("SELECT NOMEARQ || ':' || IMPSTATUS || ':' || C.NUNOTA || ':' || CODTIPOPER || ':' || SEQUENCIACO || ':' || CODPROD || ':' || VLRUNIT FROM TGFIMB B JOIN TGFIIM I ON I.NUIMP = B.NUIMP JOIN TGFCAB C ON C.NUNOTA = I.NUNOTA JOIN TGFICO ON NUNOTACO = C.NUNOTA JOIN TGFITE T ON T.NUNOTA = C.NUNOTA"));
		assertEquals(Arrays.asList("1"), column("SELECT COUNT(*) FROM TSIPAR WHERE CHAVE = 'ULTEXECINTMOBIS'"));

		sql("UPDATE TGFIMB SET REPROCESSAR = 'S'");
		call("IntegracaoMOBISJob.onSchedule", null);
		assertEquals(Arrays.asList("S", "S"), column("SELECT REPROCESSAR FROM TGFIMB"));
	}
}

/*
 * Runs the scheduled order-import job end to end through the test host. A temporary input folder
 * gets one fixed-width order file. The configuration service records both folders and an interval
 * of 60. The job's first run must import the file, move it to the processed folder and record its
 * run time. A second run made at once, with a new file waiting, must import nothing. The catalog
 * rows come from the bean test's CADASTROS, so both tests rely on the same dealer, carrier and
 * product keys.
 */
package br.com.meldaria.mgecomercial.model.facades;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import br.com.meldaria.ws.HostTestSupport;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;

/** ImportacaoPedidosKIAJob.onSchedule from the host's start: imports the folder's files, then waits for its interval. */
public class ImportacaoPedidosKIAJobTest extends HostTestSupport {
	/** A file of one order: the header (dealer's CNPJ, carrier), an item and the trailer, in their columns. */
	private static java.util.List<String> arquivo() {
		// %-180s pads each line to 180 columns, so a field's position is its offset in the
		// literal. The header has the CNPJ at column 15, the carrier 0007 at 33 and R at 63. The
		// item line has the order number at 15 and the quantity 000002000 at 38. The trailer is a
		// lone 9.
		return Arrays.asList(String.format("%-180s", "0             11222333000144    0007                          R"), String.format("%-180s", "1     15012024000123RPECA-01         0000020001"), String.format("%-180s", "9"));
	}

	@Test
	public void importaOsArquivosDaPastaERegistraAExecucao() throws Throwable {
		File processar = Files.createTempDirectory("processar").toFile();
		File processados = Files.createTempDirectory("processados").toFile();
		Files.write(new File(processar, "pedidos.txt").toPath(), arquivo());
		// Seeds user 0 and the logical parameter set to S, which is the setup the job runs with
		// here.
		sql("INSERT INTO TSIUSU (CODUSU, NOMEUSU) VALUES (0, 'SUP')", "INSERT INTO TSIPAR (CHAVE, CODUSU, TIPO, LOGICO) VALUES ('com.usa.importacao.pedido.kia', 0, 'L', 'S')");
		sql(ImportacaoPedidosKIASPBeanTest.CADASTROS);
		// The saved interval of 60 is what the second call below is checked against.
		call("ImportacaoPedidosKIASP.saveConfigImportadorPedidos", "<requestBody><params pathProcessar='" + processar + "' pathProcessados='" + processados + "' intervaloExecucao='60'/></requestBody>");
		call("ImportacaoPedidosKIAJob.onSchedule", null);
		assertEquals(Arrays.asList("pedidos.txt"), column("SELECT NOMEARQ FROM TGFAIP"));
		assertEquals(Arrays.asList("I:000123"), column("SELECT PIM.STATUS || ':' || CAB.NUMPEDIDO2 FROM TGFPIM PIM JOIN TGFCAB CAB ON CAB.NUNOTA = PIM.NUNOTA"));
		assertTrue(new File(processados, "pedidos.txt").exists());
		// The job leaves one dated ULTEXECIMPKIA row behind as its last-run record.
		assertEquals(Arrays.asList("1"), column("SELECT COUNT(*) FROM TSIPAR WHERE CHAVE = 'ULTEXECIMPKIA' AND DATA IS NOT NULL"));

		// A second file arrives and the job is called again at once. The import table must still
		// list only pedidos.txt, so outros.txt stays unprocessed within the interval.
		Files.write(new File(processar, "outros.txt").toPath(), arquivo());
		call("ImportacaoPedidosKIAJob.onSchedule", null);
		assertEquals(Arrays.asList("pedidos.txt"), column("SELECT NOMEARQ FROM TGFAIP"));
	}
}

/*
 * Calls the order-import service directly. Each test builds a header line, an item line and a
 * trailer line with campo, writes them to a temporary folder, saves the folder configuration,
 * calls processarArquivos and checks the rows written. With the CADASTROS catalog loaded, the
 * order becomes note 901, with its partner, carrier, transport way and operation type resolved
 * from those rows. Without the catalog, the file is still registered. The errors are recorded on
 * the order, an email row is queued, the file moves to the processed folder and it can be marked
 * for reprocessing. The job test reuses CADASTROS.
 */
package br.com.meldaria.mgecomercial.model.facades;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import br.com.meldaria.ws.HostTestSupport;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;

/** ImportacaoPedidosKIASP from the host's start. */
public class ImportacaoPedidosKIASPBeanTest extends HostTestSupport {

	/**
	 * Overwrites linha from the 1-based column inicio with valor and keeps the line length when
	 * the value fits. For example, inicio 15 with a 14-character CNPJ replaces indices 14 through
	 * 27.
	 */
	private static String campo(String linha, int inicio, String valor) {
		StringBuilder b = new StringBuilder(linha);
		b.replace(inicio - 1, inicio - 1 + valor.length(), valor);
		return b.toString();
	}

	/** What a valid file names: the dealer and the carrier, the transport way R, the order type R with its model order, the product and its price in table zero. */
	static final String[] CADASTROS = { "INSERT INTO TGFPAR (CODPARC, NOMEPARC, CGC_CPF) VALUES (5, 'CONCESSIONARIA', '11222333000144')",
			"INSERT INTO TGFPAR (CODPARC, NOMEPARC, TRANSPORTADORA) VALUES (7, 'TRANSPORTES', 'S')", "INSERT INTO TGFVTP (CODVTP, TIPO) VALUES (2, 'R')",
			"INSERT INTO TGFTOP (CODTIPOPER, DHALTER, ATUALEST) VALUES (1000, TIMESTAMP '2020-01-01 00:00:00', 'R')",
			"INSERT INTO TGFCAB (NUNOTA, CODEMP, CODTIPOPER, DHTIPOPER, TIPMOV) VALUES (900, 1, 1000, TIMESTAMP '2020-01-01 00:00:00', 'P')",
			"INSERT INTO TGFTPD (CODTPD, SIGLA, CODMODPED) VALUES (1, 'R', 900)", "INSERT INTO TGFPRO (CODPROD, REFERENCIA) VALUES (10, 'PECA-01')",
			"INSERT INTO TGFTAB (NUTAB, CODTAB, DTVIGOR) VALUES (1, 0, TIMESTAMP '2020-01-01 00:00:00')", "INSERT INTO TGFEXC (NUTAB, CODPROD, VLRVENDA) VALUES (1, 10, 12.5)" };

	@Test
	public void processarArquivosGravaOsPedidosDeUmArquivoValido() throws Throwable {
		File processar = Files.createTempDirectory("processar").toFile();
		File processados = Files.createTempDirectory("processados").toFile();
		// Blank 180-column record that every line is stamped over.
		String branco = String.format("%180s", "");
		// Header: record type 0, the dealer's CNPJ at 15, carrier 0007 at 33 and the order type R
		// at 63.
		String header = campo(campo(campo(campo(branco, 1, "0"), 15, "11222333000144"), 33, "0007"), 63, "R");
		// Item: type 1, the order number at 15, the transport way R at 21, the product reference
		// at 22, the quantity at 38 and a trailing 1 at 47. The test expects 000002000 to be read
		// as QTDNEG 2.
		String transacao = campo(campo(campo(campo(campo(campo(campo(branco, 1, "1"), 7, "15012024"), 15, "000123"), 21, "R"), 22, "PECA-01"), 38, "000002000"), 47, "1");
		Files.write(new File(processar, "pedidos.txt").toPath(), Arrays.asList(header, transacao, campo(branco, 1, "9")));
		sql(CADASTROS);
		call("ImportacaoPedidosKIASP.saveConfigImportadorPedidos", "<requestBody><params pathProcessar='" + processar + "' pathProcessados='" + processados + "'/></requestBody>");

		call("ImportacaoPedidosKIASP.processarArquivos", null);
		assertEquals(Arrays.asList("I:901"), column("SELECT STATUS || ':' || NUNOTA FROM TGFPIM"));
		// Partner 5 is found by its CNPJ and carrier 7 by 0007. CODVTP 2 is the way typed R and
		// operation 1000 comes from the model order. NUMPEDIDO2 keeps its leading zeros.
		assertEquals(Arrays.asList("5:7:2:1000:000123:P"), column("SELECT CODPARC || ':' || CODPARCTRANSP || ':' || CODVTP || ':' || CODTIPOPER || ':' || NUMPEDIDO2 || ':' || STATUSNOTA FROM TGFCAB WHERE NUNOTA = 901"));
		// Two units at the table-zero price 12.5 give VLRTOT 25.
		assertEquals(Arrays.asList("10:2:25"), column("SELECT CODPROD || ':' || CAST(QTDNEG AS INT) || ':' || CAST(VLRTOT AS INT) FROM TGFITE WHERE NUNOTA = 901"));
	}

	@Test
	public void processarArquivosRegistraOArquivoEOsErrosDosPedidosEMoveOArquivo() throws Throwable {
		File processar = Files.createTempDirectory("processar").toFile();
		File processados = Files.createTempDirectory("processados").toFile();
		String branco = String.format("%180s", "");
		// This header has no order type at column 63, and CADASTROS is never loaded here, so the
		// partner lookups below fail.
		String header = campo(campo(campo(branco, 1, "0"), 15, "11222333000144"), 33, "0007");
		String transacao = campo(campo(campo(campo(campo(campo(branco, 1, "1"), 7, "15012024"), 15, "000123"), 21, "R"), 22, "PECA-01"), 38, "000002000");
		transacao = campo(transacao, 47, "1");
		Files.write(new File(processar, "pedidos.txt").toPath(), Arrays.asList(header, transacao, campo(branco, 1, "9")));

		// A processed-folder path that does not exist is rejected with this message.
		assertEquals("Diretório para arquivos processados não existe ou inválido", failure("ImportacaoPedidosKIASP.saveConfigImportadorPedidos",
				"<requestBody><params pathProcessar='" + processar + "' pathProcessados='/nao/existe'/></requestBody>"));
		call("ImportacaoPedidosKIASP.saveConfigImportadorPedidos", "<requestBody><params pathProcessar='" + processar + "' pathProcessados='" + processados
				+ "' emailErros='erros@empresa.com' intervaloExecucao='15'/></requestBody>");
		// The interval is kept as the integer of parameter INTERVIMPPEDKIA.
		assertEquals(Arrays.asList("INTERVIMPPEDKIA:15"), column("SELECT CHAVE || ':' || INTEIRO FROM TSIPAR WHERE CHAVE = 'INTERVIMPPEDKIA'"));

		call("ImportacaoPedidosKIASP.processarArquivos", null);
		// One order was read, none was imported and one was not. The file's reprocessing flag
		// starts at N.
		assertEquals(Arrays.asList("pedidos.txt:1:0:1:N"), column("SELECT NOMEARQ || ':' || QTDPEDIDOS || ':' || QTDIMP || ':' || QTDNIMP || ':' || REPROCESSAR FROM TGFAIP"));
		String msg = column("SELECT STATUS || ':' || NROPED || ':' || MSG FROM TGFPIM").get(0);
		// The order number appears as 123 without its zeros. The message collects both the partner
		// error and the carrier error, not only the first.
		assertTrue(msg, msg.startsWith("N:123:") && msg.contains("Parceiro com CNPJ: 11222333000144 não encontrado") && msg.contains("Parceiro transportadora: 7 não existe"));
		// An error email is queued to the configured address, with a subject that names the file.
		assertEquals(Arrays.asList("erros@empresa.com:Importação do arquivo: 'pedidos.txt' (*)"), column("SELECT EMAIL || ':' || ASSUNTO FROM TMDFMG"));
		// The file is moved out of the input folder even though none of its orders was imported.
		assertTrue(new File(processados, "pedidos.txt").exists() && !new File(processar, "pedidos.txt").exists());

		// Marking import 1 for reprocessing switches its REPROCESSAR flag to S.
		call("ImportacaoPedidosKIASP.reprocessarArquivos", "<requestBody><params><nuImp>1</nuImp></params></requestBody>");
		assertEquals(Arrays.asList("S"), column("SELECT REPROCESSAR FROM TGFAIP"));
	}
}

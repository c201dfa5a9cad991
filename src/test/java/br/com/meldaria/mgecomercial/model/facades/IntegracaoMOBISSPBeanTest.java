/*
 * Tests the integration service's configuration, reprocessing and file handling. linha builds
 * fixed-width lines by column. arquivo writes a kind_1.txt file that opens with 00 plus the kind
 * and ends with EOF. ROWS seeds the three operation types read from the top.lancamento.pedido
 * parameters, three parts, and purchase order ORD1 as note 100 with three items. The first test
 * checks email validation, the saved parameters and the reprocess mark. The second sends
 * confirmation, status, sea invoice and air invoice files through one processar call and checks
 * the notes, links and boxes produced. The job test shares linha, arquivo and ROWS.
 */
package br.com.meldaria.mgecomercial.model.facades;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import br.com.meldaria.ws.HostTestSupport;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;

/** IntegracaoMOBISSP from the host's start. */
public class IntegracaoMOBISSPBeanTest extends HostTestSupport {

	@Test
	public void configuracaoValidadaEArquivoMarcadoParaReprocessarELidoDaPastaDeProcessados() throws Throwable {
		File processar = Files.createTempDirectory("mobis").toFile();
		File processados = Files.createTempDirectory("mobisok").toFile();
		String config = "<requestBody><params pastaArquivosParaProcessar='" + processar + "' pastaArquivosProcessados='" + processados + "' intervaloExecucao='30' emailsParaErros='%s'/></requestBody>";
		// One bad address in the comma-separated list makes the whole save fail.
		assertEquals("O email erros@ não é um endereço válido. Informe um email válido.", failure("IntegracaoMOBISSP.salvarConfigIntegracao", String.format(config, "ok@empresa.com,erros@")));
		// The failed save wrote no parameter row at all.
		assertEquals(Arrays.asList("0"), column("SELECT COUNT(*) FROM TSIPAR"));
		call("IntegracaoMOBISSP.salvarConfigIntegracao", String.format(config, "ok@empresa.com,copia@empresa.com"));
		// CONFIGINTMOBIS has no integer, so the COALESCE shows its type T. INTERVINTMOBS keeps the
		// interval of 30.
		assertEquals(Arrays.asList("CONFIGINTMOBIS:T", "INTERVINTMOBS:30"), column("SELECT CHAVE || ':' || COALESCE(CAST(INTEIRO AS VARCHAR), TIPO) FROM TSIPAR ORDER BY CHAVE"));

		// Runs once with an empty input folder and nothing marked for reprocessing, and no failure
		// is expected.
		call("IntegracaoMOBISSP.processar", null);
		sql("INSERT INTO TGFIMB (NUIMP, NOMEARQ, REPROCESSAR) VALUES (4, 'PO_1.txt', 'N')");
		// The NUIMP and NOMEARQ pair must match an existing import row. Pair 5 and X.txt does not,
		// and the message names both values.
		assertEquals("Arquivo X.txt com número de importação 5 não encontrado.", failure("IntegracaoMOBISSP.marcarArquivosParaReprocessar", "<requestBody><arquivos><a><NUIMP>5</NUIMP><NOMEARQ>X.txt</NOMEARQ></a></arquivos></requestBody>"));
		call("IntegracaoMOBISSP.marcarArquivosParaReprocessar", "<requestBody><arquivos><a><NUIMP>4</NUIMP><NOMEARQ>PO_1.txt</NOMEARQ></a></arquivos></requestBody>");
		assertEquals(Arrays.asList("S"), column("SELECT REPROCESSAR FROM TGFIMB"));
		call("IntegracaoMOBISSP.processar", null);
		String registro = column("SELECT REPROCESSAR || ':' || QTDPROC || ':' || MSG FROM TGFIMB").get(0);
		// The attempt leaves QTDPROC at 1, resets the flag to N and records the missing-file
		// error.
		assertTrue(registro, registro.startsWith("N:1:") && registro.contains("Arquivo PO_1.txt não existe."));
		// The first address becomes the queued email's EMAIL and the second a TMDDFM row in the
		// same queue.
		assertEquals(Arrays.asList("ok@empresa.com:copia@empresa.com"), column("SELECT F.EMAIL || ':' || D.EMAIL FROM TMDFMG F JOIN TMDDFM D ON D.CODFILA = F.CODFILA"));
	}

	/** The TOPs of the Purchase Order, Confirmed Order and invoice, three parts, and Purchase Order ORD1 (note 100) with three items. */
	static final String[] ROWS = {
			"INSERT INTO TSIPAR (CHAVE, CODUSU, TIPO, INTEIRO) VALUES ('top.lancamento.pedido.po', 0, 'I', 401), ('top.lancamento.pedido.co', 0, 'I', 402), ('top.lancamento.pedido.iv', 0, 'I', 403), ('com.decimais.custo', 0, 'I', 2)",
			"INSERT INTO TGFTOP (CODTIPOPER, DHALTER, TIPMOV, ATUALEST) VALUES (401, DATE '2026-01-01', 'O', 'N'), (402, DATE '2026-01-01', 'O', 'N'), (403, DATE '2026-01-01', 'C', 'E')",
			"INSERT INTO TGFPRO (CODPROD, REFERENCIA) VALUES (10, 'PART-A'), (11, 'PART-B'), (12, 'PART-C')",
			"INSERT INTO TGFCAB (NUNOTA, CODEMP, CODTIPOPER, NUMPEDIDO2, STATUSNOTA, PENDENTE) VALUES (100, 1, 401, 'ORD1', 'L', 'S')",
			"INSERT INTO TGFITE (NUNOTA, SEQUENCIA, CODPROD, QTDNEG, QTDENTREGUE, VLRUNIT, PENDENTE) VALUES (100, 1, 10, 8, 0, 12, 'S'), (100, 2, 11, 3, 0, 4, 'S'), (100, 3, 11, 2, 0, 4, 'S')" };

	/** A fixed-width line: each value at its 1-based column, the columns in order. */
	static String linha(Object... colunaValor) {
		// Arguments alternate between an Integer column and a value. An odd count ends in an
		// ArrayIndexOutOfBoundsException, and a column that is not an Integer ends in a
		// ClassCastException.
		StringBuilder linha = new StringBuilder();
		for (int i = 0; i < colunaValor.length; i += 2) {
			// Pads with spaces up to column minus one, then appends the value. For example, "ORD1"
			// at column 1 followed by column 19 adds 14 spaces, so the next value starts at index
			// 18. A column that falls inside the previous value adds no padding, and the value
			// lands later than asked.
			while (linha.length() < (Integer) colunaValor[i] - 1) {
				linha.append(' ');
			}
			linha.append(colunaValor[i + 1]);
		}
		return linha.toString();
	}

	/** A MOBIS file: its header names the kind, then the lines and EOF. */
	static void arquivo(File pasta, String tipo, String... linhas) throws Exception {
		// The file name depends only on the kind, so writing the same kind twice into one folder
		// overwrites the first file. getBytes uses the platform's default charset.
		Files.write(new File(pasta, tipo + "_1.txt").toPath(), ("00" + tipo + "\n" + String.join("\n", linhas) + "\nEOF\n").getBytes());
	}

	@Test
	public void confirmacaoStatusEInvoicesMaritimaEAereaGeramPedidoLigacoesENotas() throws Throwable {
		File processar = Files.createTempDirectory("mobis").toFile();
		File processados = Files.createTempDirectory("mobisok").toFile();
		call("IntegracaoMOBISSP.salvarConfigIntegracao", "<requestBody><params pastaArquivosParaProcessar='" + processar + "' pastaArquivosProcessados='" + processados + "' emailsParaErros='ok@empresa.com'/></requestBody>");
		sql(ROWS);
		// Order confirmation: item 1 confirms 8 of part A at 0001250, item 2 confirms 3 of part C
		// at 0000400, and item 3 confirms 0 of part B.
		arquivo(processar, "OFF", linha(1, "ORD1", 19, "20261201", 68, "0001", 73, "PART-A", 104, "0000008", 118, "0001250", 125, "OK"),
				linha(1, "ORD1", 19, "20261201", 68, "0002", 73, "PART-C", 104, "0000003", 118, "0000400", 125, "OK"),
				linha(1, "ORD1", 19, "20261201", 68, "0003", 73, "PART-B", 104, "0000000", 118, "0000400", 125, "OK"));
		// Status lines: item 1 of part A with mode S and 8 in the column at 151, and item 2 of
		// part C with mode A and 3 in the column at 144.
		arquivo(processar, "OSR", linha(53, "ORD1", 63, "S", 64, "0001", 69, "PART-A", 87, "OK", 104, "PART-A", 122, "0000008", 137, "0000000", 144, "0000000", 151, "0000008", 158, "0000000"),
				linha(53, "ORD1", 63, "A", 64, "0002", 69, "PART-C", 87, "OK", 104, "PART-C", 122, "0000003", 137, "0000000", 144, "0000003", 151, "0000000", 158, "0000000"));
		// Item 2 is confirmed as part B's substitute C, a new item, item 3 is not supplied (closed); the sea invoice ships part A in two boxes and leaves C (its cut) to the air invoice.
		arquivo(processar, "INV", linha(1, "INV1", 11, "20261210", 151, "BOX1", 173, "ORD1", 183, "0001", 256, "0000005", 270, "0000000", 293, "OK"),
				linha(1, "INV1", 11, "20261210", 151, "BOX2", 173, "ORD1", 183, "0001", 256, "0000003", 270, "0000000", 293, "OK"));
		// Air invoice INV2 ships 3 of ORD1's item 0002 in BOX3.
		arquivo(processar, "IAV", linha(1, "INV2", 11, "20261211", 151, "BOX3", 173, "ORD1", 183, "0002", 256, "0000003", 270, "0000000", 293, "OK"));
		call("IntegracaoMOBISSP.processar", null);

		// Each of the four files has status 1 and is linked to confirmed note 101.
		assertEquals(Arrays.asList("OFF:1:101", "OSR:1:101", "INV:1:101", "IAV:1:101"), column("SELECT TIPARQUIVO || ':' || IMPSTATUS || ':' || I.NUNOTA FROM TGFIMB B JOIN TGFIIM I ON I.NUIMP = B.NUIMP ORDER BY B.NUIMP"));
		// Purchase order 100 is no longer pending. Confirmation 101 uses operation 402. Invoices
		// 102 and 103 use operation 403, stay pending and carry the invoice numbers.
		assertEquals(Arrays.asList("100:401:ORD1:N", "101:402:ORD1:N", "102:403:INV1:S", "103:403:INV2:S"), column("SELECT NUNOTA || ':' || CODTIPOPER || ':' || NUMPEDIDO2 || ':' || PENDENTE FROM TGFCAB ORDER BY NUNOTA"));
		// Each confirmation sequence points back to the matching purchase order sequence. Sequence
		// 1 was packed 8 by sea (S). Sequence 2 was packed 0 and goes by air (A). Sequence 3, not
		// supplied, has neither a pack quantity nor a mode.
		assertEquals(Arrays.asList("101:1:100:1:8:8:S", "101:2:100:2:3:0:A", "101:3:100:3:2::"), column("SELECT NUNOTACO || ':' || SEQUENCIACO || ':' || NUNOTAPO || ':' || SEQUENCIAPO || ':' || QTDNEGORIGINAL || ':' || PACKQTY || ':' || SHIPMODE FROM TGFICO ORDER BY SEQUENCIACO"));
		// Invoice 102 sums both boxes into 5 + 3 = 8 of product 10 at 12.50. Invoice 103 carries 3
		// of product 12, part C, at 4.00.
		assertEquals(Arrays.asList("102:10:8:12.50", "103:12:3:4.00"), column("SELECT NUNOTA || ':' || CODPROD || ':' || QTDNEG || ':' || VLRUNIT FROM TGFITE WHERE NUNOTA > 101 ORDER BY NUNOTA"));
		// One TGFIOB row per box, with its quantity, under the invoice item it ships.
		assertEquals(Arrays.asList("102:1:BOX1:5", "102:1:BOX2:3", "103:1:BOX3:3"), column("SELECT NUNOTA || ':' || SEQUENCIA || ':' || IDOUTBOX || ':' || QTD FROM TGFIOB ORDER BY IDOUTBOX"));
	}
}

/*
 * Exercises ImportacaoExportacaoDIFACTSP, which imports a DIFACT text file and exports paid
 * receivables, both through ServiceDispatcher with XML bodies. An import gets the file's path
 * through the upload system property, which is set only for that call. Exports are read back from
 * the session as ISO-8859-1. configuracao must run before an import: it stores the module's XML
 * parameters, declares the AD_ fields in TDDCAM and creates note 900 already tied to operation
 * 500.
 */
package br.com.meldaria.mgecomercial.model.facades;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.ws.HostTestSupport;
import br.com.meldaria.ws.ServiceContext;
import br.com.meldaria.ws.ServiceDispatcher;

import com.meldaria.util.SessionFile;
import com.meldaria.util.XMLUtils;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;

/** ImportacaoExportacaoDIFACTSP from the host's start: the DIFACT file read and checked, and the paid receivables written out. */
public class ImportacaoExportacaoDIFACTSPBeanTest extends HostTestSupport {

	private void configuracao() throws Exception {
		sql("INSERT INTO TSIPAR (CHAVE, CODUSU, TIPO, TEXTO) VALUES ('CONFIGINTDIFACT', 0, 'T', '<parametros codTopNota=\"10\"/>')",
				"INSERT INTO TDDCAM (NUCAMPO, NOMETAB, NOMECAMPO, TIPCAMPO) VALUES (11, 'TGFCAB', 'AD_NROOPDIFACT', 'I'), (12, 'TGFPAR', 'AD_CODDIFACT', 'I'), "
						+ "(13, 'TGFFIN', 'AD_NROOPDIFACT', 'I'), (14, 'TGFFIN', 'AD_NRODOCDIFACT', 'S'), (15, 'TSIEMP', 'AD_EMPDIFACT', 'S')",
				"INSERT INTO TSIEMP (CODEMP, CGC, RAZAOSOCIAL) VALUES (1, '11222333000181', 'EMPRESA TESTE')", "INSERT INTO TGFCAB (NUNOTA, CODEMP, AD_NROOPDIFACT) VALUES (900, 1, 500)");
	}

	private String importar(String trailler) throws Throwable {
		return importar(trailler, "RUA A");
	}

	/**
	 * Writes a file with records 00, 01, 04 and 05 for operation 500 and the given trailler. It
	 * uploads the file under key 'arq' and returns the response's mensagem text.
	 */
	private String importar(String trailler, String logradouro) throws Throwable {
		File arquivo = File.createTempFile("difact", ".txt");
		arquivo.deleteOnExit();
		// The street is the sixth field of record 01, so the caller's logradouro goes there.
		Files.write(arquivo.toPath(), ("00|1|RECEBIMENTO|11222333000181|EMPRESA TESTE|01/02/2024|\n01|77|12345678909|CLIENTE|F|" + logradouro + "|10|CENTRO|CAMPINAS|SP|13000000|\n"
				+ "04|77|500|01/02/2024|05/02/2024|15|2|20|100|1000|1103|\n05|500|01/02/2024|123|10/03/2024|1000|98765432100|SACADO|DP|\n" + trailler + "\n").getBytes(StandardCharsets.UTF_8));
		System.setProperty(ServiceDispatcher.UPLOAD_PROPERTY, "arq=" + arquivo.getPath());
		try {
			return call("ImportacaoExportacaoDIFACTSP.importarArquivo", "<requestBody><param chave='arq'/></requestBody>").getChildText("mensagem");
		} finally {
			System.clearProperty(ServiceDispatcher.UPLOAD_PROPERTY);
		}
	}

	@Test
	public void importarArquivoConfereOTraillerEPulaOperacoesJaImportadas() throws Throwable {
		configuracao();
		String erro = null;
		try {
			// The trailler's second field claims 2 lines of record 01 while the file has 1, so the
			// import must fail with the count message.
			importar("99|2|0|0|1|1|0|0|0|");
		} catch (Throwable e) {
			erro = ServiceDispatcher.rootOf(e).getMessage();
		}
		assertEquals("Registro 01 possui (1) linhas, mas no Trailler consta (2) linhas.", erro);
		// Operation 500 already has its note, so nothing is written.
		assertTrue(importar("99|1|0|0|1|1|0|0|0|").startsWith("Foram Importados:\n- 0 Documentos para o Financeiro\n- 0 Notas"));
	}

	@Test
	public void importarArquivoDeOperacaoNovaGravaANotaEOsTitulos() throws Throwable {
		configuracao();
		// Deleting TGFCAB frees operation 500, and operation types 0 and 10 are added so that the
		// note can be built.
		sql("DELETE FROM TGFCAB", "INSERT INTO TGFTOP (CODTIPOPER, DHALTER, TIPMOV) VALUES (0, TIMESTAMP '2020-01-01 00:00:00', 'C'), (10, TIMESTAMP '2020-01-01 00:00:00', 'C')");
		assertTrue(importar("99|1|0|0|1|1|0|0|0|").startsWith("Foram Importados:\n- 1 Documentos para o Financeiro\n- 1 Notas"));
		// One import must yield one note for operation 500, three TGFITE rows and three TGFFIN
		// rows.
		assertEquals(Arrays.asList("500:1105:3:3"), column("SELECT AD_NROOPDIFACT || ':' || CAST(VLRNOTA AS INT) || ':' || (SELECT COUNT(*) FROM TGFITE) || ':' || (SELECT COUNT(*) FROM TGFFIN) FROM TGFCAB"));
	}

	@Test
	public void importarArquivoSeparaOTipoDoNomeDoLogradouroNoPonto() throws Throwable {
		configuracao();
		sql("DELETE FROM TGFCAB", "INSERT INTO TGFTOP (CODTIPOPER, DHALTER, TIPMOV) VALUES (0, TIMESTAMP '2020-01-01 00:00:00', 'C'), (10, TIMESTAMP '2020-01-01 00:00:00', 'C')");
		// 'R.FLORES' must split at the dot into type R and name FLORES in TSIEND.
		importar("99|1|0|0|1|1|0|0|0|", "R.FLORES");
		assertEquals(Arrays.asList("R:FLORES"), column("SELECT TIPO || ':' || NOMEEND FROM TSIEND WHERE NOMEEND LIKE '%FLORES'"));
	}

	@Test
	public void exportarArquivoListaOsTitulosBaixadosEConciliados() throws Throwable {
		// Both receivables are settled within the range, but only NUFIN 1 sits on a conciliated
		// bank movement.
		sql("INSERT INTO TSIEMP (CODEMP, CGC, RAZAOSOCIAL) VALUES (1, '11222333000181', 'EMPRESA TESTE')", "INSERT INTO TGFPAR (CODPARC, CGC_CPF) VALUES (5, '12345678909')",
				"INSERT INTO TGFMBC (NUBCO, CONCILIADO) VALUES (1, 'S'), (2, 'N')",
				"INSERT INTO TGFFIN (NUFIN, CODEMP, CODPARC, RECDESP, AD_NROOPDIFACT, AD_NRODOCDIFACT, NUBCO, DTVENC, DHBAIXA, VLRDESDOB, VLRBAIXA, VLRDESC) VALUES "
						+ "(1, 1, 5, 1, 500, 'DOC-1', 1, DATE '2024-02-10', TIMESTAMP '2024-02-12 10:00:00', 1000, 990, 10), (2, 1, 5, 1, 500, 'DOC-2', 2, DATE '2024-02-10', TIMESTAMP '2024-02-12 10:00:00', 5, 5, 0)");
		ServiceContext ctx = ServiceDispatcher.dispatch("ImportacaoExportacaoDIFACTSP.exportarArquivo",
				XMLUtils.stringToElement("<requestBody><param chaveSessaoArquivo='exp'><parametros dtBaixaInicial='2024-02-01' dtBaixaFinal='2024-02-29'/></param></requestBody>"));
		String arquivo = new String(((SessionFile) ctx.getHttpRequest().getSession().getAttribute("exp")).getData(), StandardCharsets.ISO_8859_1);
		assertTrue(arquivo, arquivo.startsWith("00|1|RECEBIMENTO|11222333000181|EMPRESA TESTE|"));
		// Lines end with CRLF, only DOC-1 appears, and the trailer counts 1 record.
		assertTrue(arquivo, arquivo.endsWith("\r\n01|12345678909|10/02/2024|DOC-1|1000.00|12/02/2024|990.00|10.00|\r\n99|1|"));
	}

	@Test
	public void validaConfiguracaoFechaASessaoQueAbre() throws Throwable {
		// After the call, no current JapeSession may remain.
		call("ImportacaoExportacaoDIFACTSP.validaConfiguracao", "<requestBody><parametros codTopDesp='11'/></requestBody>");
		assertFalse(JapeSession.hasCurrentSession());
	}
}

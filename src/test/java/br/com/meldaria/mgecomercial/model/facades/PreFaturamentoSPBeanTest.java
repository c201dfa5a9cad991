/*
 * Tests for PreFaturamentoSP over the packing list (TGFROM) of a load order: the confirmation
 * notice, the invoice list, the confirmation itself and the printing of labels. The romaneio
 * fixture links two invoices for different clients to one production order on load order 5.
 */
package br.com.meldaria.mgecomercial.model.facades;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import br.com.meldaria.ws.HostTestSupport;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.jdom.Element;
import org.junit.Test;

/** PreFaturamentoSP from the host's start. */
public class PreFaturamentoSPBeanTest extends HostTestSupport {

	/** Load order 5 of company 1: production order 90 (product 10 packed in 3 boxes of product 50) and invoices 100, 101 of clients 7, 8. */
	private void romaneio() throws Exception {
		// Order 90 holds 30 of product 10 and 3 of product 50. Invoices 100 and 101 weigh 10 and
		// 5, and partner 9 is the driver.
		sql("INSERT INTO TSIEMP (CODEMP, RAZAOSOCIAL) VALUES (1, 'MATRIZ')", "INSERT INTO TGFORD (CODEMP, ORDEMCARGA, CODPARCMOTORISTA) VALUES (1, 5, 9)",
				"INSERT INTO TGFPAR (CODPARC, NOMEPARC) VALUES (7, 'ANA')", "INSERT INTO TGFPAR (CODPARC, NOMEPARC) VALUES (8, 'BETO')", "INSERT INTO TGFPAR (CODPARC, NOMEPARC) VALUES (9, 'MOTORISTA')",
				"INSERT INTO TGFCAB (NUNOTA, TIPMOV, STATUSNOTA) VALUES (90, 'F', 'L')", "INSERT INTO TGFITE (NUNOTA, SEQUENCIA, CODPROD, QTDNEG) VALUES (90, 1, 10, 30)",
				"INSERT INTO TGFITE (NUNOTA, SEQUENCIA, CODPROD, QTDNEG) VALUES (90, 2, 50, 3)",
				"INSERT INTO TGFCAB (NUNOTA, TIPMOV, CODPARC, PESO, STATUSNOTA) VALUES (100, 'V', 7, 10, 'L')", "INSERT INTO TGFCAB (NUNOTA, TIPMOV, CODPARC, PESO, STATUSNOTA) VALUES (101, 'V', 8, 5, 'L')",
				"INSERT INTO TGFROM (CODEMPOC, ORDEMCARGA, NUPLAN, NUNOTA, NUNOTAOP) VALUES (1, 5, 1, 100, 90)", "INSERT INTO TGFROM (CODEMPOC, ORDEMCARGA, NUPLAN, NUNOTA, NUNOTAOP) VALUES (1, 5, 2, 101, 90)");
	}

	/**
	 * Also checks the invoice list and a refused confirmation against the same fixture.
	 */
	@Test
	public void avisoDeConfirmacaoSomaOPesoDosClientesDaOrdem() throws Throwable {
		romaneio();
		// The notice comes back as one RESULT element.
		Element result = call("PreFaturamentoSP.montaAvisoConfirmacaoOrdemCarga", "<requestBody><param codOC='5' codEmpOC='1'/></requestBody>").getChild("RESULT");
		// "2:15:ANA:MOTORISTA" is two clients, 10 + 5 kg, the first client and the load order's
		// driver.
		assertEquals("2:15:ANA:MOTORISTA", result.getAttributeValue("QTDCLIENTES") + ":" + result.getChildText("PESO") + ":" + result.getChildText("CLIENTE") + ":" + result.getChildText("MOTORISTA"));
		// Both packing-list invoices are listed.
		assertEquals(2, call("PreFaturamentoSP.getFaturasOrdemCarga", "<requestBody><ordemCarga oc='5' codempOc='1'/></requestBody>").getChild("faturas").getChildren().size());
		// While production order 90 is 'L', confirmation is refused as already done.
		assertEquals("O Romaneio já está confirmado!", failure("PreFaturamentoSP.confirmarOrdemCarga", "<requestBody><ordemCarga empresa='1' ordemCarga='5'/></requestBody>"));

		// Adds a packing-list row that has a quantity but no invoice or production order.
		sql("INSERT INTO TGFROM (CODEMPOC, ORDEMCARGA, NUPLAN, QTDPROD) VALUES (1, 5, 3, 4)");
		// With that row present, the notice flags billing as cancelled.
		assertEquals("S", call("PreFaturamentoSP.montaAvisoConfirmacaoOrdemCarga", "<requestBody><param codOC='5' codEmpOC='1'/></requestBody>").getChild("RESULT").getAttributeValue("faturamentoCancelado"));
	}

	/**
	 * Confirming while production order 90 is pending closes the load order.
	 */
	@Test
	public void confirmarOrdemCargaComAOrdemDeProducaoPendenteFinalizaAOrdemDeCarga() throws Throwable {
		romaneio();
		// Production order 90 becomes pending.
		sql("UPDATE TGFCAB SET STATUSNOTA = 'A' WHERE NUNOTA = 90");
		call("PreFaturamentoSP.confirmarOrdemCarga", "<requestBody><ordemCarga empresa='1' ordemCarga='5'/></requestBody>");
		// The load order ends with SITUACAO 'F'.
		assertEquals(Arrays.asList("F"), column("SELECT SITUACAO FROM TGFORD"));
	}

	/**
	 * Prints labels for the load order's production orders, then checks a refused per-product
	 * print.
	 */
	@Test
	public void processaEtiquetaGeraUmArquivoPorOrdemDeProducaoComEmbalagens() throws Throwable {
		romaneio();
		// A temporary directory holds the etiquetaProducao.TXT template that the model-directory
		// parameter points to.
		File dir = Files.createTempDirectory("etiquetas").toFile();
		Files.write(new File(dir, "etiquetaProducao.TXT").toPath(), "ETIQUETA".getBytes());
		// The template directory is the temporary one, output goes to C:\etq, and products 50 and
		// 51 count as packaging.
		sql("INSERT INTO TSIPAR (CHAVE, CODUSU, TIPO, TEXTO) VALUES ('mge.prod.diretorio.modelo.etiqueta', 0, 'T', '" + dir.getPath() + "')",
				"INSERT INTO TSIPAR (CHAVE, CODUSU, TIPO, TEXTO) VALUES ('mge.prod.diretorio.etiqueta.para.impressao', 0, 'T', 'C:\\etq')",
				"INSERT INTO TSIPAR (CHAVE, CODUSU, TIPO, TEXTO) VALUES ('mge.prod.produtos.embalagem', 0, 'T', '50,51')");
		// Type 1 prints by company and load order.
		Element arquivos = call("PreFaturamentoSP.processaEtiqueta", "<requestBody><params TIPOIMPRESSAO='1' CODEMP='1' CODORDEMCARGA='5'/></requestBody>").getChild("arquivos");
		// Both packing-list rows point to production order 90, so a single file is produced.
		assertEquals(1, arquivos.getChildren().size());
		// The file name joins the output directory with a name that ends in the production order
		// 90.
		assertEquals("C:\\etq\\ETQ-1-90.txt", arquivos.getChild("arquivo").getAttributeValue("nomeArquivo"));
		// Type 2 asks for 4 labels of product 10 from order 90, which holds 3 units of packaging
		// product 50.
		String erro = failure("PreFaturamentoSP.processaEtiqueta", "<requestBody><params TIPOIMPRESSAO='2' NROOP='90' CODPROD='10' QTD='4'/></requestBody>");
		assertTrue(erro, erro.startsWith("Quantidade de etiquetas necessárias é maior"));
	}
}

/*
 * Runs FichaConteudoImportacaoSP through ServiceDispatcher with XML bodies. gerarArquivo builds a
 * pipe-separated file from company and product rows and leaves it in the HTTP session as a
 * SessionFile under the chaveArquivo key, where the tests read it as UTF-8. processarArquivo reads
 * an uploaded answer file whose path comes in through the ServiceDispatcher.UPLOAD_PROPERTY system
 * property. It writes each returned code either on the company's product row in TGFPEM or on
 * TGFPRO.
 */
package br.com.meldaria.mgecomercial.model.facades;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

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

/** FichaConteudoImportacaoSP from the host's start: the FCI file of the products, and the codes of the authority's answer. */
public class FichaConteudoImportacaoSPBeanTest extends HostTestSupport {

	/**
	 * Seeds company 1 with a full address in SP, maps volume UN to unid, and adds two products.
	 * Product 10 has an 8-digit NCM and a TGFPEM company row with imported value 250. Product 11
	 * has a dotted NCM and zero imported value, so it fails validation.
	 */
	private void empresaEProdutos() throws Exception {
		sql("INSERT INTO TSIUFS (CODUF, UF) VALUES (26, 'SP')", "INSERT INTO TSICID (CODCID, NOMECID, UF) VALUES (100, 'SAO PAULO', 26)",
				"INSERT INTO TSIEND (CODEND, NOMEEND, TIPO) VALUES (5, 'PAULISTA', 'AV')", "INSERT INTO TSIBAI (CODBAI, NOMEBAI) VALUES (7, 'BELA VISTA')",
				"INSERT INTO TSIEMP (CODEMP, CGC, RAZAOSOCIAL, INSCESTAD, CEP, NUMEND, CODEND, CODBAI, CODCID) VALUES (1, '11222333000181', 'EMPRESA TESTE', '123', '01311000', '1000', 5, 7, 100)",
				"INSERT INTO TGFVOL (CODVOL, CODVOLFCI) VALUES ('UN', 'unid')",
				"INSERT INTO TGFPRO (CODPROD, DESCRPROD, NCM, CODVOL, VLRCOMERC, VLRPARCIMPEXT) VALUES (10, 'MOTOR', '85011019', 'UN', 1000, 100), (11, 'PECA', '8501.10', 'UN', 100, 0)",
				"INSERT INTO TGFPEM (CODEMP, CODPROD, VLRCOMERC, VLRPARCIMPEXT) VALUES (1, 10, 1000, 250)");
	}

	@Test
	public void gerarArquivoCalculaOConteudoImportadoEMarcaPendente() throws Throwable {
		empresaEProdutos();
		ServiceContext ctx = ServiceDispatcher.dispatch("FichaConteudoImportacaoSP.gerarArquivo",
				XMLUtils.stringToElement("<requestBody><produtos codemp='1' chaveArquivo='fci'><produto codProd='10'/></produtos></requestBody>"));
		String arquivo = new String(((SessionFile) ctx.getHttpRequest().getSession().getAttribute("fci")).getData(), StandardCharsets.UTF_8);
		assertTrue(arquivo, arquivo.startsWith("0000|11222333000181|EMPRESA TESTE|1.0\n"));
		assertTrue(arquivo, arquivo.contains("\n0010|11222333000181|EMPRESA TESTE|123|AV PAULISTA N. 1000  Bairro BELA VISTA|01311000|SAO PAULO|SP\n"));
		// The record takes the company row's 1000 and 250 over the product's 100, and 250 / 1000
		// gives 25.00 percent.
		assertTrue(arquivo, arquivo.contains("\n5020|MOTOR|85011019|10||unid|1000.00|250.00|25.00\n"));
		// The company's row gave the imported value, so it is the one marked.
		assertEquals(Arrays.asList("PENDENTE"), column("SELECT CODFCI FROM TGFPEM"));
		assertEquals(Arrays.asList("null"), column("SELECT COALESCE(CODFCI, 'null') FROM TGFPRO WHERE CODPROD = 10"));

		// Product 11 breaks two rules at once, and both error keys come back joined by a newline.
		assertEquals("campoNCMdevePossuir8caracteres\ncampoVlrParcelaImportExtObrig",
				failure("FichaConteudoImportacaoSP.gerarArquivo", "<requestBody><produtos codemp='1' chaveArquivo='fci'><produto codProd='11'/></produtos></requestBody>"));
	}

	@Test
	public void gerarArquivoMantemOsAcentosDoContribuinte() throws Throwable {
		empresaEProdutos();
		// Accented characters in RAZAOSOCIAL must pass into the UTF-8 file unchanged.
		sql("UPDATE TSIEMP SET RAZAOSOCIAL = 'CONFECÇÕES JOÃO'");
		ServiceContext ctx = ServiceDispatcher.dispatch("FichaConteudoImportacaoSP.gerarArquivo",
				XMLUtils.stringToElement("<requestBody><produtos codemp='1' chaveArquivo='fci'><produto codProd='10'/></produtos></requestBody>"));
		String arquivo = new String(((SessionFile) ctx.getHttpRequest().getSession().getAttribute("fci")).getData(), StandardCharsets.UTF_8);
		assertTrue(arquivo, arquivo.startsWith("0000|11222333000181|CONFECÇÕES JOÃO|1.0\n"));
	}

	@Test
	public void gerarArquivoNaoEscreveUmCodigoInexistenteComOProdutoAnterior() throws Throwable {
		empresaEProdutos();
		// Product 99 does not exist, so the whole call must fail with a message naming it, even
		// though product 10 before it is valid.
		assertEquals("Produto não encontrado: [99]", failure("FichaConteudoImportacaoSP.gerarArquivo",
				"<requestBody><produtos codemp='1' chaveArquivo='fci'><produto codProd='10'/><produto codProd='99'/></produtos></requestBody>"));
	}

	@Test
	public void processarArquivoGravaOCodigoFciDoRetorno() throws Throwable {
		empresaEProdutos();
		File retorno = File.createTempFile("fci", ".txt");
		retorno.deleteOnExit();
		// The answer file holds a header, a 9900 count line, then one 5020 line per product with
		// its FCI code in the tenth field.
		Files.write(retorno.toPath(), ("0000|11222333000181|EMPRESA TESTE|1.0|HASH|01/01/2024|R1|01/01/2024|1\n9900|5020|2\n"
				+ "5020|MOTOR|85011019|10||unid|1000.00|250.00|25.00|FCI-0010|1\n5020|PECA|85011010|11||unid|100.00|0.00|0.00|FCI-0011|1\n").getBytes(StandardCharsets.UTF_8));
		// The property maps upload key 'retorno' to the temp file. It is cleared in finally so
		// that later tests never see a stale upload.
		System.setProperty(ServiceDispatcher.UPLOAD_PROPERTY, "retorno=" + retorno.getPath());
		try {
			call("FichaConteudoImportacaoSP.processarArquivo", "<requestBody><arquivo chave='retorno' codemp='1'/></requestBody>");
		} finally {
			System.clearProperty(ServiceDispatcher.UPLOAD_PROPERTY);
		}
		// Product 10 has a company row, product 11 has not.
		assertEquals(Arrays.asList("FCI-0010"), column("SELECT CODFCI FROM TGFPEM"));
		assertEquals(Arrays.asList("10:null", "11:FCI-0011"), column("SELECT CODPROD || ':' || COALESCE(CODFCI, 'null') FROM TGFPRO ORDER BY CODPROD"));
	}

	@Test
	public void processarArquivoGravaNoProdutoQuandoAEmpresaNaoTemValorImportado() throws Throwable {
		empresaEProdutos();
		// When the company row's imported value is 0, the code is expected on TGFPRO and TGFPEM's
		// CODFCI stays null.
		sql("UPDATE TGFPEM SET VLRPARCIMPEXT = 0 WHERE CODPROD = 10");
		File retorno = File.createTempFile("fci", ".txt");
		retorno.deleteOnExit();
		Files.write(retorno.toPath(), ("0000|11222333000181|EMPRESA TESTE|1.0|HASH|01/01/2024|R1|01/01/2024|1\n9900|5020|1\n"
				+ "5020|MOTOR|85011019|10||unid|1000.00|100.00|10.00|FCI-0010|1\n").getBytes(StandardCharsets.UTF_8));
		System.setProperty(ServiceDispatcher.UPLOAD_PROPERTY, "retorno=" + retorno.getPath());
		try {
			call("FichaConteudoImportacaoSP.processarArquivo", "<requestBody><arquivo chave='retorno' codemp='1'/></requestBody>");
		} finally {
			System.clearProperty(ServiceDispatcher.UPLOAD_PROPERTY);
		}
		assertEquals(Arrays.asList("null"), column("SELECT COALESCE(CODFCI, 'null') FROM TGFPEM"));
		assertEquals(Arrays.asList("FCI-0010"), column("SELECT CODFCI FROM TGFPRO WHERE CODPROD = 10"));
	}
}

/*
 * Two checks on the product and price table import service. The first seeds three price tables. It
 * expects getDadosTabelaPreco for table code 4 to return NUTAB 3, the code-4 row with the later
 * DTVIGOR. It also expects inativarProdutos to fail when no uploaded file sits in the session
 * under the given key. The second writes a real .xls with Apache POI and exposes it through
 * ServiceDispatcher.UPLOAD_PROPERTY. It checks that a numeric cell equal to a product's REFFORN
 * deactivates that product.
 */
package br.com.meldaria.mgecomercial.model.facades;

import static org.junit.Assert.assertEquals;

import br.com.meldaria.ws.HostTestSupport;
import br.com.meldaria.ws.ServiceDispatcher;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.junit.Test;

/** ImportacaoTabelasProdutosPrecosSP from the host's start. */
public class ImportacaoTabelasProdutosPrecosSPBeanTest extends HostTestSupport {

	@Test
	public void tabelaDePrecoVigenteEPlanilhaAusenteDaSessao() throws Throwable {
		sql("INSERT INTO TGFTAB (NUTAB, CODTAB, DTVIGOR) VALUES (1, 4, DATE '2020-01-01')", "INSERT INTO TGFTAB (NUTAB, CODTAB, DTVIGOR) VALUES (3, 4, DATE '2021-01-01')", "INSERT INTO TGFTAB (NUTAB, CODTAB, DTVIGOR) VALUES (5, 6, DATE '2022-01-01')");
		assertEquals("3", call("ImportacaoTabelasProdutosPrecosSP.getDadosTabelaPreco", "<requestBody><parametros codTabDolar='4'/></requestBody>").getChild("tabelaPreco").getChildText("nuTab"));
		// UPLOAD_PROPERTY is not set in this test, so nothing exists in the session under
		// 'planilha' and the service reports the missing file.
		assertEquals("Arquivo de Origem não encontrado na sessão, portanto, deve ser importado novamente.",
				failure("ImportacaoTabelasProdutosPrecosSP.inativarProdutos", "<requestBody><parametros chave='planilha' numeroLinhaInicial='1' numeroColunaInicial='1'/></requestBody>"));
	}

	@Test
	public void inativarProdutosComReferenciaNumericaNaPlanilha() throws Throwable {
		sql("INSERT INTO TGFPRO (CODPROD, REFFORN, ATIVO) VALUES (100, '12345', 'S')");
		Workbook workBook = new HSSFWorkbook();
		Sheet planilha = workBook.createSheet();
		planilha.createRow(0).createCell(0).setCellValue("Part Number");
		// POI stores 12345 as a numeric cell, while REFFORN holds the text '12345'. The expected
		// deactivation therefore needs the number read as text without a decimal part.
		planilha.createRow(1).createCell(0).setCellValue(12345);
		File arquivo = File.createTempFile("planilha", ".xls");
		try (FileOutputStream out = new FileOutputStream(arquivo)) {
			workBook.write(out);
		}
		// The dispatcher takes this property to put the file in the session under the key
		// 'planilha'. The finally block clears it and deletes the file, so later tests in the same
		// JVM see no upload.
		System.setProperty(ServiceDispatcher.UPLOAD_PROPERTY, "planilha=" + arquivo.getPath());
		try {
			call("ImportacaoTabelasProdutosPrecosSP.inativarProdutos", "<requestBody><parametros chave='planilha' numeroLinhaInicial='1' numeroColunaInicial='1'/></requestBody>");
		} finally {
			System.clearProperty(ServiceDispatcher.UPLOAD_PROPERTY);
			arquivo.delete();
		}
		assertEquals(Arrays.asList("N"), column("SELECT ATIVO FROM TGFPRO WHERE CODPROD = 100"));
	}
}

/*
 * Drives the turnover-matrix service through its main steps: a matrix configuration is created,
 * processed, its period grid read back and its minimum stock pushed to the product-company table.
 * Quotation creation and the alternative-product lookup are then checked on their own data. TGFGIR
 * rows keyed by CODREL hold per-product figures, and the tests write them directly with sql() to
 * feed the read and update steps. The first test depends on call order, because processing empties
 * the matrix's rows before the grid is read.
 */
package br.com.meldaria.mgecomercial.model.facades;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import br.com.meldaria.ws.HostTestSupport;

import java.util.Arrays;

import org.jdom.Element;
import org.junit.Test;

/** MatrizAnaliseGiroSP from the host's start. */
public class MatrizAnaliseGiroSPBeanTest extends HostTestSupport {

	@Test
	public void matrizGuardaPeriodosLeGradeEAtualizaEstoqueMinimo() throws Throwable {
		// The first configuration created gets codrel 1, which every later request in this test
		// reuses.
		assertEquals("1", call("MatrizAnaliseGiroSP.criaConfiguracaoMatriz", "<requestBody><matriz descricao='Mensal'/></requestBody>").getChild("matriz").getAttributeValue("codrel"));
		// Template row with period quantities 30 and 50. %d is filled with the CODREL, so one row
		// can be written per matrix.
		String giro = "INSERT INTO TGFGIR (CODREL, CODEMP, CODLOCAL, CODPROD, CONTROLE, CODVOL, CODVOLCOMPRA, ESTMINGIR, QTDNEG_1, QTDNEG_2) VALUES (%d, 1, 0, 100, ' ', 'UN', 'CX', 3, 30, 50)";
		// TGFVOA declares CX, the giro row's purchase unit, as an alternative volume of product
		// 100.
		sql("INSERT INTO TGFPRO (CODPROD, DESCRPROD, CODVOL) VALUES (100, 'PARAFUSO', 'UN')", "INSERT INTO TGFPEM (CODEMP, CODPROD) VALUES (1, 100)",
				"INSERT INTO TGFVOA (CODPROD, CODVOL, CONTROLE, DIVIDEMULTIPLICA, QUANTIDADE) VALUES (100, 'CX', ' ', 'M', 10)", String.format(giro, 1), String.format(giro, 2));
		// Matrix 1 is processed over two monthly periods ending at dtFinal, with the purchase unit
		// in use.
		Element matrizes = call("MatrizAnaliseGiroSP.processarMatriz", "<requestBody><matriz codrel='1' descricao='Mensal' apresentaEmpresa='S' apresentaLocal='N' apresentaControle='N' usaUnidadeCompra='S' qtdPeriodos='2' tipoPeriodo='M' dtFinal='31/03/2026'/></requestBody>").getChild("matrizes");
		assertEquals("1", matrizes.getAttributeValue("selecionada"));
		// idProc begins with the codrel followed by three underscores.
		assertTrue(matrizes.getAttributeValue("idProc").startsWith("1___"));
		// The run clears the matrix's earlier rows; the engine's procedures (stand-ins) compute none.
		assertEquals(Arrays.asList("2"), column("SELECT CODREL FROM TGFGIR"));
		// The matrix 1 row is written again so the grid read and the stock update have data.
		sql(String.format(giro, 1));
		StringBuilder grade = new StringBuilder();
		for (Object r : call("MatrizAnaliseGiroSP.carregarGradePeriodos", "<requestBody><params codRel='1' codEmp='1' codLocal='0' codProd='100' controle=' ' codvol='UN'/></requestBody>").getChild("rows").getChildren("row")) {
			grade.append(((Element) r).getChildText("PERIODO1")).append('-').append(((Element) r).getChildText("PERIODO2")).append(':').append(((Element) r).getChildText("QTDNEG")).append(' ');
		}
		// The periods come back oldest first. QTDNEG_1 (30) lines up with the earlier month and
		// QTDNEG_2 (50) with dtFinal's month.
		assertEquals("01/02/2026-28/02/2026:30 01/03/2026-31/03/2026:50 ", grade.toString());
		call("MatrizAnaliseGiroSP.atualizaEstoque", "<requestBody><matriz codrel='1'/></requestBody>");
		// The cast to INT drops decimals, so ESTMIN compares as 30 whatever its scale.
		assertEquals(Arrays.asList("30"), column("SELECT CAST(ESTMIN AS INT) FROM TGFPEM"));
	}

	@Test
	public void cotacaoTemCabecalhoPorProdutoELinhaPorFornecedor() throws Throwable {
		sql("INSERT INTO TSIEMP (CODEMP, NOMEFANTASIA) VALUES (1, 'MATRIZ')",
				"INSERT INTO TGFGIR (CODREL, CODEMP, CODLOCAL, CODPROD, CONTROLE, CODVOL) VALUES (1, 1, 0, 100, ' ', 'UN')");
		// One quotation for company 1 with two supplier lines of the same product and preferential
		// quoting on, linked to the matrix row through giros.
		Element cotacao = call("MatrizAnaliseGiroSP.incluirCotacao", "<requestBody><cotacoes><cotacao><CODEMP>1</CODEMP><COTARPREFERENCIAL>S</COTARPREFERENCIAL><itens>"
				+ "<item><QTDNEG>40</QTDNEG><CODPROD>100</CODPROD><CODLOCALORIG>0</CODLOCALORIG><CODVOL>UN</CODVOL><CODPARCFORN>20</CODPARCFORN></item>"
				+ "<item><QTDNEG>10</QTDNEG><CODPROD>100</CODPROD><CODLOCALORIG>0</CODLOCALORIG><CODVOL>UN</CODVOL><CODPARCFORN>21</CODPARCFORN></item></itens>"
				+ "<giros><giro><CODREL>1</CODREL><CODEMP>1</CODEMP><CODLOCAL>0</CODLOCAL><CODPROD>100</CODPROD><CONTROLE> </CONTROLE><CODVOL>UN</CODVOL></giro></giros></cotacao></cotacoes></requestBody>")
				.getChild("cotacoes").getChild("cotacao");
		// empresa joins the code with NOMEFANTASIA. qtdItensCotados is 1 because both lines are
		// for the same product.
		assertEquals("1 1 - MATRIZ 1", cotacao.getAttributeValue("numCotacao") + " " + cotacao.getAttributeValue("empresa") + " " + cotacao.getAttributeValue("qtdItensCotados"));
		// TGFITC gets a header row under partner 0 marked CABECALHO S, plus one non-header row per
		// supplier.
		assertEquals(Arrays.asList("0:S", "20:N", "21:N"), column("SELECT CODPARC || ':' || CABECALHO FROM TGFITC ORDER BY CODPARC"));
		// The linked giro row is stamped with the new quotation number.
		assertEquals(Arrays.asList("1"), column("SELECT NUMCOTACAO FROM TGFGIR"));
	}

	@Test
	public void produtosAlternativosDaMatrizDaEmpresa() throws Throwable {
		// Company 2 has company 1 as CODEMPMATRIZ. Product 200 is the alternative of 100 and has
		// stock in both companies.
		sql("INSERT INTO TSIEMP (CODEMP, CODEMPMATRIZ) VALUES (1, NULL), (2, 1)", "INSERT INTO TGFPRO (CODPROD, DESCRPROD, CODVOL) VALUES (100, 'PARAFUSO', 'UN'), (200, 'PREGO', 'UN')",
				"INSERT INTO TGFPAL (CODPROD, CODPRODALT) VALUES (100, 200)", "INSERT INTO TGFEST (CODEMP, CODLOCAL, CODPROD, CONTROLE, ESTOQUE) VALUES (1, 0, 200, ' ', 4), (2, 0, 200, ' ', 6)");
		Element produtos = call("MatrizAnaliseGiroSP.consultarProdutosAlt", "<requestBody><filtros><criterio><CODPROD>100</CODPROD><CODEMP>2</CODEMP><FILTEMP>S</FILTEMP></criterio>"
				+ "<matriz codrel='1' descricao='Mensal' apresentaMatriz='S' apresentaEmpresa='S' apresentaLocal='N' apresentaControle='N'/></filtros></requestBody>").getChild("produtos");
		// Two entries match product 200's stock in company 2 and in its matrix company 1, with
		// FILTEMP and apresentaMatriz both set.
		assertEquals(2, produtos.getChildren().size());
	}
}

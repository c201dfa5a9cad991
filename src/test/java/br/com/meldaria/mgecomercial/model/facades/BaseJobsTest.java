/*
 * Drives four services through the host dispatcher, each against freshly inserted rows, and checks
 * either the rows left behind or the error text raised. The services walk a tree of service-list
 * codes, check the CFOPs of note items, copy EPI rows from one company and function pair to
 * another, and answer yes or no on whether a machine appears on any note. Each test seeds its own
 * rows and shares no state with the others.
 */
package br.com.meldaria.mgecomercial.model.facades;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import br.com.meldaria.ws.HostTestSupport;

import java.util.Arrays;

import org.junit.Test;

/** ListaServicosSP, NumeroAtoConcDrawBackSP, EPIFuncaoSP and CadastroECFSP from the host's start. */
public class BaseJobsTest extends HostTestSupport {

	@Test
	public void marcarDesmarcarRegistrosFilhosMarcaAnaliticosDeTodaAArvore() throws Throwable {
		sql("INSERT INTO TGFLST (CODLST, CODLSTPAI, ANALITICO, INFORMACODOBRA) VALUES (1, NULL, 'N', NULL)", "INSERT INTO TGFLST (CODLST, CODLSTPAI, ANALITICO, INFORMACODOBRA) VALUES (2, 1, 'S', 'N')", "INSERT INTO TGFLST (CODLST, CODLSTPAI, ANALITICO, INFORMACODOBRA) VALUES (3, 1, 'N', NULL)",
				"INSERT INTO TGFLST (CODLST, CODLSTPAI, ANALITICO, INFORMACODOBRA) VALUES (4, 3, 'S', 'N')", "INSERT INTO TGFLST (CODLST, CODLSTPAI, ANALITICO, INFORMACODOBRA) VALUES (5, NULL, 'S', 'N')");
		// Marks from root 1 with 'S', so the walk has to reach grandchildren such as 4 through
		// node 3.
		call("ListaServicosSP.marcarDesmarcarRegistrosFilhos", "<requestBody><params codListaServico='1' tipoMarcacao='S'/></requestBody>");
		// The analytic nodes 2 and 4 under root 1 become 'S'. The synthetic nodes 1 and 3 stay
		// null, and node 5, outside the tree, keeps its 'N'.
		assertEquals(Arrays.asList("1:null", "2:S", "3:null", "4:S", "5:N"), column("SELECT CODLST || ':' || COALESCE(INFORMACODOBRA, 'null') FROM TGFLST ORDER BY CODLST"));
	}

	@Test
	public void validarDadosExportacaoExigeItemComCfopDeExportacao() throws Throwable {
		sql("INSERT INTO TGFITE (NUNOTA, SEQUENCIA, CODCFO) VALUES (1, 1, 7127)", "INSERT INTO TGFITE (NUNOTA, SEQUENCIA, CODCFO) VALUES (2, 1, 5102)");
		// Note 1 carries CFOP 7127 and passes, so failure returns null. Note 2 has only CFOP 5102
		// and is refused.
		assertNull(failure("NumeroAtoConcDrawBackSP.validarDadosExportacao", "<requestBody><params><NUNOTA>1</NUNOTA></params></requestBody>"));
		String erro = failure("NumeroAtoConcDrawBackSP.validarDadosExportacao", "<requestBody><params><NUNOTA>2</NUNOTA></params></requestBody>");
		assertTrue(erro, erro.startsWith("Não há itens na nota"));
	}

	@Test
	public void importarEPICopiaAsLinhasDaFuncaoDeOrigem() throws Throwable {
		sql("INSERT INTO TGFEPI (CODEMP, CODFUNCAO, CODPROD, DIASVALIDADE, EXIGEDEVOLUCAO, CODCENCUSINICIAL, CODCENCUSFINAL) VALUES (1, 10, 100, 30, 'S', 1, 9)", "INSERT INTO TGFEPI (CODEMP, CODFUNCAO, CODPROD, DIASVALIDADE, EXIGEDEVOLUCAO, CODCENCUSINICIAL, CODCENCUSFINAL) VALUES (1, 10, 101, 60, 'N', NULL, NULL)",
				"INSERT INTO TGFEPI (CODEMP, CODFUNCAO, CODPROD, DIASVALIDADE, EXIGEDEVOLUCAO, CODCENCUSINICIAL, CODCENCUSFINAL) VALUES (1, 11, 102, 90, 'N', NULL, NULL)");
		// Source is company 1 function 10 and target is company 2 function 20. The rows of
		// function 11 must not follow.
		call("EPIFuncaoSP.importarEPI", "<requestBody><params empresaOrigem='1' empresaDestino='2' funcaoOrigem='10' funcaoDestino='20'/></requestBody>");
		// Only the two rows of function 10 are copied, with their days, return flag and
		// cost-centre range. Product 102 of function 11 is left out, and the null centres of
		// product 101 show as empty text between the colons.
		assertEquals(Arrays.asList("100:30:S:1:9", "101:60:N::"),
				column("SELECT CODPROD || ':' || DIASVALIDADE || ':' || EXIGEDEVOLUCAO || ':' || CODCENCUSINICIAL || ':' || CODCENCUSFINAL FROM TGFEPI WHERE CODEMP = 2 AND CODFUNCAO = 20 ORDER BY CODPROD"));
	}

	@Test
	public void importarEPISemCodigoObrigatorioFalhaSemGravar() throws Throwable {
		sql("INSERT INTO TGFEPI (CODEMP, CODFUNCAO, CODPROD, DIASVALIDADE, EXIGEDEVOLUCAO, CODCENCUSINICIAL, CODCENCUSFINAL) VALUES (1, 10, 100, 30, 'S', 1, 9)");
		// Without funcaoDestino the call fails with a message naming that parameter.
		assertTrue(failure("EPIFuncaoSP.importarEPI", "<requestBody><params empresaOrigem='1' empresaDestino='2' funcaoOrigem='10'/></requestBody>").contains("funcaoDestino"));
		// The table still holds just the seeded row, so nothing was inserted before the check
		// failed.
		assertEquals(Arrays.asList("1"), column("SELECT COUNT(*) FROM TGFEPI"));
	}

	@Test
	public void foiUtilizadaEmNotasRespondeSeAlgumaNotaUsaAMaquina() throws Throwable {
		sql("INSERT INTO TGFCAB (NUNOTA, CODMAQ) VALUES (1, 7)");
		assertEquals("S", call("CadastroECFSP.foiUtilizadaEmNotas", "<requestBody><param codMaq='7'/></requestBody>").getAttributeValue("contem"));
		// Machine 7 is on note 1, so contem is 'S'. Machine 8 is on no note, so it is 'N'.
		assertEquals("N", call("CadastroECFSP.foiUtilizadaEmNotas", "<requestBody><param codMaq='8'/></requestBody>").getAttributeValue("contem"));
	}
}

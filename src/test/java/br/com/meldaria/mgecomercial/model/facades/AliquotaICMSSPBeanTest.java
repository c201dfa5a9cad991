/*
 * Exercises the ICMS rate service over a shared fixture of two states and three rates: building
 * the rate tree, copying rates between state pairs, reverting a scheduled edit and checking a rate
 * query's filter. Each test calls aliquotas() first. descricoes flattens the returned tree so its
 * labels can be compared as one list.
 */
package br.com.meldaria.mgecomercial.model.facades;

import static org.junit.Assert.assertEquals;

import br.com.meldaria.ws.HostTestSupport;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.jdom.Element;
import org.junit.Test;

/** AliquotaICMSSP from the host's start: the rates' tree, their copy and the check of a rate query's filter. */
public class AliquotaICMSSPBeanTest extends HostTestSupport {

	private void aliquotas() throws Exception {
		// Rates 1 and 2 go from state code 26 to 31, and rate 3 stays within 26; TDDOPC gives the
		// label used for each TIPRESTRICAO value.
		sql("INSERT INTO TSIUFS (CODUF, UF, DESCRICAO) VALUES (26, 'SP', 'SAO PAULO'), (31, 'MG', 'MINAS GERAIS')",
				"INSERT INTO TDDCAM (NUCAMPO, NOMETAB, NOMECAMPO) VALUES (1, 'TGFICM', 'TIPRESTRICAO')",
				"INSERT INTO TDDOPC (NUCAMPO, VALOR, OPCAO) VALUES (1, 'S', 'Sem Restrição'), (1, 'P', 'Produto'), (1, 'J', 'Grupo ICMS')",
				"INSERT INTO TGFICM (IDALIQ, UFORIG, UFDEST, TIPRESTRICAO, CODRESTRICAO, TIPRESTRICAO2, CODRESTRICAO2, SEQUENCIA, ALIQUOTA) VALUES "
						+ "(1, 26, 31, 'S', 0, 'S', 0, 1, 12), (2, 26, 31, 'P', 10, 'J', 5, 1, 7), (3, 26, 26, 'S', -1, 'S', -1, 1, 18)");
	}

	/**
	 * Walks depth-first, adding each node's label before its children's, so the list reads parent
	 * and then subtree, in document order.
	 */
	private static List<String> descricoes(Element node, List<String> found) {
		for (Object child : node.getChildren("node")) {
			found.add(((Element) child).getAttributeValue("descricao"));
			descricoes((Element) child, found);
		}
		return found;
	}

	@Test
	public void buildTreeAliquotasAgrupaPorUfERestricoes() throws Throwable {
		aliquotas();
		// showAliqComCodigoUf set to false leaves the state code out of the state labels.
		Element arvore = call("AliquotaICMSSP.buildTreeAliquotas", "<requestBody><param showAliqComCodigoUf='false'/></requestBody>").getChild("aliquotasICMS");
		// Levels run origin state, destination state, first restriction, second restriction. A
		// leaf label shows the rate id in parentheses, and a grouped restriction also shows its
		// code, as in 'Grupo ICMS-5 (2)'.
		assertEquals(Arrays.asList("SP - SAO PAULO", "MG - MINAS GERAIS", "Produto", "Grupo ICMS-5 (2)", "Sem Restrição", "Sem Restrição (1)", "SP - SAO PAULO", "Sem Restrição",
				"Sem Restrição (3)"), descricoes(arvore, new ArrayList<String>()));
	}

	@Test
	public void copiarIcmsCopiaAsLinhasFiltradasParaAsNovasUfs() throws Throwable {
		aliquotas();
		// Without ufOrigem and ufDestino to select the source rows, the copy is refused.
		assertEquals("Nenhum filtro para cópia!", failure("AliquotaICMSSP.copiarIcms", "<requestBody><param ufOrigemDest='31' ufDestinoDest='26'/></requestBody>"));
		// Rates 1 and 2 (26 to 31) are copied to 31 to 26 at rate 4; rate 2's copy gets id 4 and
		// rate 1's gets id 5.
		call("AliquotaICMSSP.copiarIcms", "<requestBody><param ufOrigem='26' ufDestino='31' ufOrigemDest='31' ufDestinoDest='26' aliquota='4'/></requestBody>");
		// A restriction "S" always gets code -1.
		assertEquals(Arrays.asList("4:P:10:J:5:4", "5:S:-1:S:-1:4"),
				column("SELECT IDALIQ || ':' || TIPRESTRICAO || ':' || CODRESTRICAO || ':' || TIPRESTRICAO2 || ':' || CODRESTRICAO2 || ':' || CAST(ALIQUOTA AS INT) FROM TGFICM WHERE UFORIG = 31 ORDER BY IDALIQ"));
	}

	@Test
	public void reverterUltimaExecucaoDevolveOsValoresAnterioresDaEdicaoAgendada() throws Throwable {
		aliquotas();
		// The edit targets every rate with destination 31, so rates 1 and 2 get rate 18 and
		// observation 'nova'.
		sql("UPDATE TGFICM SET OBSERVACAO = 'antiga' WHERE IDALIQ = 1",
				"INSERT INTO TSIAEC (NUAGENDAMENTO, DHAGENDAMENTO, FILTRO, VALORES) VALUES (1, SYSDATE - 1, 'this.UFDEST = 31', '<VALORES><VALOR field=\"ALIQUOTA\" value=\"18\"/><VALOR field=\"OBSERVACAO\" value=\"nova\"/></VALORES>')");
		call("AgendadorEdicaoAliquotaJob.onSchedule", null);
		// The job stores the prior values in VALORESANT, and that text is sent back as the
		// criterion to restore them.
		call("AliquotaICMSSP.reverterUltimaExecucao", "<requestBody><criterio>" + column("SELECT VALORESANT FROM TSIAEC").get(0) + "</criterio></requestBody>");
		// Row 2's observation was empty before the edit, and is empty again.
		assertEquals(Arrays.asList("1:12:antiga", "2:7:"), column("SELECT IDALIQ || ':' || CAST(ALIQUOTA AS INT) || ':' || OBSERVACAO FROM TGFICM WHERE UFDEST = 31 ORDER BY IDALIQ"));
	}

	@Test
	public void validarFiltroAliquotaICMSAchaAAliquotaDoFiltro() throws Throwable {
		aliquotas();
		// :CODPROD in the SQL fragment is bound from the CODPROD element sent beside it.
		String filtro = "<FILTRO>AND ICM.TIPRESTRICAO = 'P' AND ICM.CODRESTRICAO = :CODPROD</FILTRO><UFORIGEM>26</UFORIGEM><UFDESTINO>31</UFDESTINO><USACODPROD>S</USACODPROD>";
		// Product 10 matches rate 2, whose first restriction is product 10.
		assertEquals("2", call("AliquotaICMSSP.validarFiltroAliquotaICMS", "<requestBody><params>" + filtro + "<CODPROD>10</CODPROD></params></requestBody>").getChildText("IDALIQ"));
		// Product 11 matches no rate, so the query runs but finds nothing.
		assertEquals("A query para obtenção da alíquota de ICMS foi executada corretamente, porém não encontrou nenhum registro para o filtro informado.",
				failure("AliquotaICMSSP.validarFiltroAliquotaICMS", "<requestBody><params>" + filtro + "<CODPROD>11</CODPROD></params></requestBody>"));
	}
}

/*
 * Walks a product-classifier structure through its life. The first read creates an empty structure
 * bound to the instance named ClassificacaoProduto. Two classifiers are then added, one under the
 * other, the tree is read back, and a node is deleted. The NUNO returned by the first add is sent
 * as NUNOPAI of the second, which is what nests them.
 */
package br.com.meldaria.mgecomercial.model.facades;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import br.com.meldaria.ws.HostTestSupport;

import java.util.Arrays;

import org.jdom.Element;
import org.junit.Test;

/** ClassificadoresProdutoSP from the host's start. */
public class ClassificadoresProdutoSPBeanTest extends HostTestSupport {

	@Test
	public void estruturaDeClassificadoresCriadaMontadaEExcluida() throws Throwable {
		sql("INSERT INTO TDDINS (NUINSTANCIA, NOMEINSTANCIA) VALUES (50, 'ClassificacaoProduto')", "INSERT INTO TSIEMP (CODEMP) VALUES (1)",
				"INSERT INTO TGFCLA (CODCLASSIF, DESCRICAO) VALUES (1, 'FERRAGENS')", "INSERT INTO TGFCLA (CODCLASSIF, DESCRICAO) VALUES (2, 'PARAFUSOS')");
		// On first read the root node has no children yet.
		assertEquals(0, call("ClassificadoresProdutoSP.getEstruturaClassificadores", null).getChild("node").getChildren().size());
		// That first read also wrote the structure, its instance link and a relation of instance
		// 50 to itself, under structure number 4.
		assertEquals(Arrays.asList("4:50:50"), column("SELECT E.NUEST || ':' || D.NUINSTANCIA || ':' || R.NUINSTANCIAFILHA FROM TSIEST E JOIN TSIDNE D ON D.NUEST = E.NUEST JOIN TSIRTN R ON R.NUEST = E.NUEST"));
		// CHAVEREGISTRO 1 is classifier FERRAGENS; the answer echoes its description and new NUNO.
		Element novo = call("ClassificadoresProdutoSP.addClassificadorNaEstrutura", "<requestBody><nodes><node CHAVEREGISTRO='1'/></nodes></requestBody>").getChild("nodes").getChild("node");
		assertEquals("FERRAGENS", novo.getAttributeValue("DESCRICAO"));
		call("ClassificadoresProdutoSP.addClassificadorNaEstrutura", "<requestBody><nodes><node CHAVEREGISTRO='2' NUNOPAI='" + novo.getAttributeValue("NUNO") + "'/></nodes></requestBody>");
		Element ferragens = call("ClassificadoresProdutoSP.getEstruturaClassificadores", null).getChild("node").getChild("node");
		// PARAFUSOS sits under FERRAGENS at NIVEL 2.
		assertEquals("FERRAGENS/PARAFUSOS:2", ferragens.getAttributeValue("DESCRICAO") + "/" + ferragens.getChild("node").getAttributeValue("DESCRICAO") + ":" + ferragens.getChild("node").getAttributeValue("NIVEL"));
		// A node without NUNO stands for the root folder, whose deletion is refused.
		assertTrue(failure("ClassificadoresProdutoSP.excluirClassificadoresNaEstrutura", "<requestBody><nodes><node/></nodes></requestBody>").contains("pasta raiz"));
		call("ClassificadoresProdutoSP.excluirClassificadoresNaEstrutura", "<requestBody><nodes><node NUNO='2'/></nodes></requestBody>");
		// Deleting NUNO 2 removes PARAFUSOS and leaves only classifier 1's node.
		assertEquals(Arrays.asList("1"), column("SELECT CHAVEREGISTRO FROM TSINOE"));
	}
}

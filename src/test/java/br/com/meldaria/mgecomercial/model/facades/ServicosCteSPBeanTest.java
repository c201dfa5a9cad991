/*
 * Checks three CT-e services through the dispatcher. It builds the CT-e structure with a stored
 * correction letter applied, decides how a set of CT-es can be replaced, and gates number
 * disablement on a user permission. Each test seeds the stored XML or the operation, note and user
 * rows it needs.
 */
package br.com.meldaria.mgecomercial.model.facades;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import br.com.meldaria.ws.HostTestSupport;

import com.meldaria.util.XMLUtils;

import org.jdom.Element;
import org.junit.Test;

/** ServicosCteSP from the host's start: the CT-e's structure for a correction letter, the choice of CT-es to replace and the permission to disable numbers. */
public class ServicosCteSPBeanTest extends HostTestSupport {

	@Test
	public void getEstruturaCartaCorrecaoCTEAplicaACartaEFiltraPelosMetadados() throws Throwable {
		// Note 300's stored CT-e has natOp PRESTACAO plus a tpAmb and a vPrest. Its correction
		// letter changes ide/natOp to FRETE and adds compl/xObs as OBS.
		sql("INSERT INTO TGFXCT (NUNOTA, XML) VALUES (300, '<cteProc><CTe><infCte versao=\"4.00\"><ide><CFOP>5353</CFOP><natOp>PRESTACAO</natOp><tpAmb>2</tpAmb></ide>"
				+ "<rem><xNome>REMETENTE</xNome></rem><vPrest><vTPrest>10</vTPrest></vPrest></infCte></CTe></cteProc>')",
				"INSERT INTO TGFCCE (NUNOTA, SEQCCE, PATHALT, XMLCCE) VALUES (300, 1, 'ide/natOp', '<evento><infCorrecao><grupoAlterado>ide</grupoAlterado><campoAlterado>natOp</campoAlterado>"
						+ "<valorAlterado>FRETE</valorAlterado></infCorrecao><infCorrecao><grupoAlterado>compl</grupoAlterado><campoAlterado>xObs</campoAlterado><valorAlterado>OBS</valorAlterado></infCorrecao></evento>')");
		// The response body holds the CTe element directly, without the stored cteProc wrapper.
		Element infCte = call("ServicosCteSP.getEstruturaCartaCorrecaoCTE", "<requestBody><params nunota='300'/></requestBody>").getChild("CTe").getChild("infCte");
		assertEquals("FRETE", XMLUtils.SimpleXPath.selectSingleNode(infCte, "ide/natOp").getText());
		// compl was absent from the stored CT-e, so the letter's group creates it.
		assertEquals("OBS", XMLUtils.SimpleXPath.selectSingleNode(infCte, "compl/xObs").getText());
		// Fields and groups the metadata does not describe are dropped.
		assertNull(XMLUtils.SimpleXPath.selectSingleNode(infCte, "ide/tpAmb"));
		assertNull(infCte.getChild("vPrest"));
	}

	@Test
	public void substituicaoEInutilizacaoValidamAsNotasEOUsuario() throws Throwable {
		// TOP 50 has TIPOCTE N and TOP 51 has TIPOCTE A. Notes 300 and 301 use them, and user 0
		// starts without PERMINUTILIZACAO.
		sql("INSERT INTO TGFTOP (CODTIPOPER, DHALTER, TIPOCTE) VALUES (50, TIMESTAMP '2024-01-01 00:00:00', 'N'), (51, TIMESTAMP '2024-01-01 00:00:00', 'A')",
				"INSERT INTO TGFCAB (NUNOTA, CODTIPOPER, DHTIPOPER) VALUES (300, 50, TIMESTAMP '2024-01-01 00:00:00'), (301, 51, TIMESTAMP '2024-01-01 00:00:00')",
				"INSERT INTO TSIUSU (CODUSU, NOMEUSU, PERMINUTILIZACAO) VALUES (0, 'SUP', 'N')");
		// A single note of type N makes the analysis ask for the annulment NF-e.
		assertEquals("true", call("ServicosCteSP.analisarCtesSubstituicao", "<requestBody><notas><nota>300</nota></notas></requestBody>").getChild("substituicao").getAttributeValue("solicitarNFeAnulacao"));
		// A request mixing notes of both TIPOCTE values is refused.
		assertEquals("Somente exclusivamente CT-es de contribuintes ou de não contribuintes de ICMS para substituição.",
				failure("ServicosCteSP.analisarCtesSubstituicao", "<requestBody><notas><nota>300</nota><nota>301</nota></notas></requestBody>"));
		String inutilizacao = "<requestBody><inutilizacaoCte codemp='1' nuIni='1' nuFim='2' datamov='01/03/2024' modelo='57' serienota='1' justificativa='Numeracao pulada'/></requestBody>";
		// The message names user 0, and the outcome flips once that user's flag is set below.
		assertEquals("O usuário 0 não tem permissão para inutilizar numeração de documentos eletrônicos.", failure("ServicosCteSP.gerarInutilizacaoDeNumeracaoCTE", inutilizacao));
		sql("UPDATE TSIUSU SET PERMINUTILIZACAO = 'S'");
		// With the flag set, the same request completes, so failure returns null.
		assertNull(failure("ServicosCteSP.gerarInutilizacaoDeNumeracaoCTE", inutilizacao));
	}
}

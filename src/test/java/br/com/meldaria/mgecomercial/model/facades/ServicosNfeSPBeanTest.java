/*
 * Tests NF-e services through the dispatcher on a shared seed of company 1 and notes 400 and 401.
 * It covers event listing, correction-letter printing, RPS marking and a late cancellation.
 * Results are read from the response XML or from the rows the services write.
 */
package br.com.meldaria.mgecomercial.model.facades;

import static org.junit.Assert.assertEquals;

import br.com.meldaria.ws.HostTestSupport;

import java.util.Arrays;

import org.jdom.Element;
import org.junit.Test;

/** ServicosNfeSP from the host's start: the notes' events, the correction letter kept for printing, the RPS marking and a late cancellation. */
public class ServicosNfeSPBeanTest extends HostTestSupport {

	/**
	 * Note 400 has an NF-e key and a processed correction-letter event in batch 33. Note 401 has
	 * no key and STATUSNFSE A.
	 */
	private void notas() throws Exception {
		sql("INSERT INTO TSIEMP (CODEMP, RAZAOSOCIAL) VALUES (1, 'EMPRESA TESTE')", "INSERT INTO TGFEMP (CODEMP, NURFECARTACORR) VALUES (1, 45)",
				"INSERT INTO TGFCAB (NUNOTA, CODEMP, NUMNOTA, CHAVENFE, STATUSNFSE) VALUES (400, 1, 1234, 'CHAVE400', NULL), (401, 1, 1235, NULL, 'A')",
				"INSERT INTO TGFAEV (NUNOTA, CODEVENTO, DHOCOR, OCORRENCIA) VALUES (400, 110110, TIMESTAMP '2024-03-02 09:00:00', 'Carta registrada')",
				"INSERT INTO TGFENFE (NUNOTA, CODEVENTO, SEQEVENTO, NULOTE, PROCESSADO) VALUES (400, 110110, 1, 33, 'S')");
	}

	@Test
	public void eventosECartaDeCorrecaoGuardadaParaImpressao() throws Throwable {
		notas();
		Element nota = call("ServicosNfeSP.getAcompanhamentosCCe", "<requestBody><notas><nunota>400</nunota></notas></requestBody>").getChild("acompanhamentosNotas").getChild("nota");
		// Number, batch and event description are joined to check the note's attributes in one
		// assertion.
		assertEquals("1234:33:Carta de Correção", nota.getAttributeValue("numeroNota") + ":" + nota.getAttributeValue("numeroLoteNfe") + ":" + nota.getChild("acompanhamento").getAttributeValue("descrevento"));

		// Note 401 has no processed letter; the letter of 400, with no print service, is kept as an attachment.
		call("ServicosNfeSP.imprimeCartaCorrecao", "<requestBody><notas><nota>400</nota><nota>401</nota></notas></requestBody>");
		// The only attachment row is keyed by note 400 and named from its key, CHAVE400.
		assertEquals(Arrays.asList("400:CCe_CHAVE400:I:SEM IMPRESSORA"), column("SELECT CODATA || ':' || DESCRICAO || ':' || TIPO || ':' || ARQUIVO FROM TSIATA"));
	}

	@Test
	public void marcacaoDeRpsECancelamentoExtemporaneo() throws Throwable {
		notas();
		// The late cancellation below is checked on this pre-seeded TGFCAN row.
		sql("INSERT INTO TGFCAN (NUNOTA) VALUES (400)");
		call("ServicosNfeSP.setMarcacaoLoteRPS", "<requestBody><notas><nunota>400</nunota><marcacao>2</marcacao></notas></requestBody>");
		// The marcacao value is stored as the note's TPEMISNFSE.
		assertEquals(Arrays.asList("2"), column("SELECT TPEMISNFSE FROM TGFCAB WHERE NUNOTA = 400"));
		// Note 401 has STATUSNFSE A, which the message calls approved, so marking it is refused.
		assertEquals("Status da nota 401 deve ser diferente de 'Aprovada'!",
				failure("ServicosNfeSP.setMarcacaoLoteRPS", "<requestBody><notas><nunota>401</nunota><marcacao>1</marcacao></notas></requestBody>"));

		call("ServicosNfeSP.efetuaCancelamentoExtemporaneo",
				"<requestBody><parametros nunota='400' motivo='Erro de digitação' datCancPrefeitura='2024-03-05T12:00:00.000Z' protocoloPrefeitura='P-9'/></requestBody>");
		// The cancellation stores flag S, the protocol, the reason and the prefeitura date, read
		// back at day precision as 2024-03-05.
		assertEquals(Arrays.asList("S:P-9:Erro de digitação:2024-03-05"), column("SELECT NFSECABCEXT || ':' || PROTCANCNFSE || ':' || MOTCANCEL || ':' || TO_CHAR(DHCANCPREFNFSE, 'YYYY-MM-DD') FROM TGFCAN"));
	}
}

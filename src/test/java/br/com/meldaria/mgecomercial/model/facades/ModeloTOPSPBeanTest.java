/*
 * Checks the message returned at each validation step when a TOP model is saved to the hub.
 * salvar() wraps the call in failure(), so each assertion compares the error text directly. TDDCAM
 * and TDDOPC supply the known movement types, and TSICFG supplies the hub credentials.
 */
package br.com.meldaria.mgecomercial.model.facades;

import static org.junit.Assert.assertEquals;

import br.com.meldaria.ws.HostTestSupport;

import org.junit.Test;

/** ModeloTOPSP from the host's start: a model is checked before it goes to the models' hub, which does not answer here. */
public class ModeloTOPSPBeanTest extends HostTestSupport {

	private String salvar(String modelo) {
		// failure() returns the call's error message.
		return failure("ModeloTOPSP.saveRecordsHub", "<requestBody><param modelo='" + modelo + "'/></requestBody>");
	}

	@Test
	public void saveRecordsHubValidaOModeloAntesDeEnviar() throws Throwable {
		sql("INSERT INTO TDDCAM (NUCAMPO, NOMETAB, NOMECAMPO) VALUES (1, 'TGFTOP', 'TIPMOV')", "INSERT INTO TDDOPC (NUCAMPO, VALOR, OPCAO) VALUES (1, 'V', 'Venda')",
				"INSERT INTO TSICFG (CHAVE, CODUSU, CONFIG) VALUES ('br.com.meldaria.ModeloTOPConfigServerModelo', 0, '<config appKey=\"K\" appSecret=\"S\"/>')");
		assertEquals("O modelo de TOP informado não é um JSON válido.", salvar("{type:"));
		assertEquals("O modelo de TOP informado não possui Título. Verifique o atributo 'name'.", salvar("{\"type\":\"V\"}"));
		// Only V is listed as an option of TGFTOP.TIPMOV, so X is unknown.
		assertEquals("O modelo de TOP informado possui um Tipo de Movimento desconhecido. Verifique o atributo 'type'.", salvar("{\"type\":\"X\",\"name\":\"N\"}"));
		// A valid model gets past validation to the send step, which reports ResponseCode 0.
		assertEquals("Não foi possível cadastrar o modelo. ResponseCode: 0", salvar("{\"type\":\"V\",\"name\":\"Venda padrão\"}"));
		sql("DELETE FROM TSICFG");
		// With the credentials row deleted, the same model stops at the missing-connection check.
		assertEquals("Os dados para conexão com o servidor de modelos não foram informados", salvar("{\"type\":\"V\",\"name\":\"Venda padrão\"}"));
	}
}

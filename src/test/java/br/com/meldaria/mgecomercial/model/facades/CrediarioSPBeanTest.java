/*
 * Calls CrediarioSP targets through ServiceDispatcher with JSON bodies written with unquoted keys
 * and single quotes, which Gson's parser accepts. The tests check both the JSON response and the
 * rows written to TGFPAR, TGFCREDCLI, TGFCREDREN, TGFCRED and TGFFIN. Failure tests catch the
 * thrown exception and unwrap it with ServiceDispatcher.rootOf before reading its message, and
 * each test seeds only the rows it needs.
 */
package br.com.meldaria.mgecomercial.model.facades;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import br.com.meldaria.ws.HostTestSupport;
import br.com.meldaria.ws.ServiceDispatcher;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.Arrays;

import org.junit.Test;

/** CrediarioSP from the host's start, with JSON bodies. */
public class CrediarioSPBeanTest extends HostTestSupport {

	/**
	 * Returns only the response JSON of the dispatched call; any exception from the service
	 * reaches the caller.
	 */
	private JsonObject json(String target, String body) throws Throwable {
		return ServiceDispatcher.dispatch(target, JsonParser.parseString(body).getAsJsonObject()).getJsonResponse();
	}

	@Test
	public void cadastraClienteComRendaEListaNaPagina() throws Throwable {
		// Inserts a client with one income row; the response must give codigoCliente 1.
		JsonObject novo = json("CrediarioSP.insertOrUpdateClienteCrediario", "{isInserting:true, cliente:{cpf:'987.654.321-00', identidade:'MG1', nomeCliente:'JOAO',"
				+ " dataNascimento:'1990-02-03 00:00:00', sexo:'M', endereco:1, cidade:10, bairro:2, cep:'30000', naturalidade:10, estadoCivil:1,"
				+ " dataCadastro:'2024-03-01T03:00:00.000Z', usuarioCadastro:0, moradiaPropria:'S', tempoMoradia:5, tipoEmprego:'C',"
				+ " rendas:{rows:[{vlrrenda:2500, tiprenda:'F', descrenda:'SALARIO'}]}}}");
		assertEquals(1, novo.get("codigoCliente").getAsInt());
		// The CPF is stored as digits only, without dots and dash, and TIPPESSOA is expected to be
		// F.
		assertEquals(Arrays.asList("98765432100:F"), column("SELECT CGC_CPF || ':' || TIPPESSOA FROM TGFPAR"));
		// The income row takes the new client's code 1 and its own CODRENDA 1.
		assertEquals(Arrays.asList("1:1:2500"), column("SELECT CODCLIENTE || ':' || CODRENDA || ':' || VLRRENDA FROM TGFCREDREN"));
		// The lowercase filter 'jo' still has to find JOAO, so the expected total of 1 depends on
		// the search ignoring case.
		JsonObject pagina = json("CrediarioSP.getClientesWithPaginacaoAndPesquisa", "{paginacao:{ordenacao:{}, indexPaginaAtual:1, filtroPesquisa:'jo'}}");
		assertEquals(1, pagina.get("totalClientes").getAsInt());
		assertEquals("JOAO", pagina.getAsJsonArray("rows").get(0).getAsJsonObject().get("NOMEPARC").getAsString());
	}

	@Test
	public void rendaNovaComCodigosNulosFicaNoClienteCadastrado() throws Throwable {
		// Explicit null codcliente and codrenda must be filled in just as when the keys are
		// absent, giving 1:1:2500 again.
		json("CrediarioSP.insertOrUpdateClienteCrediario", "{isInserting:true, cliente:{cpf:'987.654.321-00', identidade:'MG1', nomeCliente:'JOAO',"
				+ " dataNascimento:'1990-02-03 00:00:00', sexo:'M', endereco:1, cidade:10, bairro:2, cep:'30000', naturalidade:10, estadoCivil:1,"
				+ " dataCadastro:'2024-03-01T03:00:00.000Z', usuarioCadastro:0, moradiaPropria:'S', tempoMoradia:5, tipoEmprego:'C',"
				+ " rendas:{rows:[{codcliente:null, codrenda:null, vlrrenda:2500, tiprenda:'F', descrenda:'SALARIO'}]}}}");
		assertEquals(Arrays.asList("1:1:2500"), column("SELECT CODCLIENTE || ':' || CODRENDA || ':' || VLRRENDA FROM TGFCREDREN"));
	}

	@Test
	public void cadastroSemCamposObrigatoriosListaTodosOsErros() throws Throwable {
		// An empty CPF, an empty identity and a missing birth date must all be reported in one
		// message, and nothing may reach TGFPAR.
		String erro = ServiceDispatcher.rootOf(failureOf("{isInserting:true, cliente:{cpf:'', identidade:'', nomeCliente:'X', sexo:'M', endereco:1, cidade:1, bairro:1, cep:'1'}}")).getMessage();
		assertTrue(erro, erro.contains("CPF") && erro.contains("Identidade") && erro.contains("Data de Nascimento"));
		assertEquals(Arrays.asList("0"), column("SELECT COUNT(*) FROM TGFPAR"));
	}

	@Test
	public void cadastroSemCpfEIdentidadeListaOsErros() throws Throwable {
		// Absent keys, not just empty strings, must also produce the CPF and identity errors.
		String erro = ServiceDispatcher.rootOf(failureOf("{isInserting:true, cliente:{nomeCliente:'X', sexo:'M', endereco:1, cidade:1, bairro:1, cep:'1'}}")).getMessage();
		assertTrue(erro, erro.contains("CPF") && erro.contains("Identidade"));
	}

	/**
	 * Returns the exception thrown by the insert call, or null when the call succeeds.
	 */
	private Throwable failureOf(String body) {
		try {
			json("CrediarioSP.insertOrUpdateClienteCrediario", body);
			return null;
		} catch (Throwable e) {
			return e;
		}
	}

	@Test
	public void naoRemoveClienteComContratoEMediaDeAtrasoSomaOsDias() throws Throwable {
		// Client 1 has contract 5 on note 100 and client 2 has none. Both receivables fall due on
		// the same day and are settled 10 and 30 days later.
		sql("INSERT INTO TGFCREDCLI (CODCLIENTE, LIMCREDITO) VALUES (1, 100)", "INSERT INTO TGFCREDCLI (CODCLIENTE, LIMCREDITO) VALUES (2, 100)",
				"INSERT INTO TGFCRED (CODCONTRATO, CODCLIENTE, NUNOTA) VALUES (5, 1, 100)",
				"INSERT INTO TGFFIN (NUFIN, NUNOTA, RECDESP, DTVENC, DHBAIXA, VLRDESDOB) VALUES (1, 100, 1, TIMESTAMP '2024-01-01 00:00:00', TIMESTAMP '2024-01-11 00:00:00', 200)",
				"INSERT INTO TGFFIN (NUFIN, NUNOTA, RECDESP, DTVENC, DHBAIXA, VLRDESDOB) VALUES (2, 100, 1, TIMESTAMP '2024-01-01 00:00:00', TIMESTAMP '2024-01-31 00:00:00', 200)");
		// The expected average is (10 + 30) / 2 = 20 days.
		assertEquals(20, json("CrediarioSP.getMediaDiasAtraso", "{NUNOTA:100, CODCONTRATO:5}").get("mediaAtraso").getAsInt());
		json("CrediarioSP.removerCliente", "{CODCLIENTE:2}");
		// Removing client 1 must fail because of its contract, which leaves only that row in
		// TGFCREDCLI.
		String erro = ServiceDispatcher.rootOf(removerFalha("{CODCLIENTE:1}")).getMessage();
		assertTrue(erro, erro.contains("contratos de crediário"));
		assertEquals(Arrays.asList("1"), column("SELECT CODCLIENTE FROM TGFCREDCLI"));
	}

	@Test
	public void alteracaoDoLimiteFicaComOUsuarioLogado() throws Throwable {
		sql("INSERT INTO TGFCREDCLI (CODCLIENTE, LIMCREDITO) VALUES (1, 100)");
		// The new limit of 500 replaces 100. The body names user 7, yet the stored CODUSUCADASTRO
		// is expected to be 0.
		json("CrediarioSP.getCredito", "{CODCLIENTE:1, CODUSU:7, LIMITECREDITO:500}");
		assertEquals(Arrays.asList("500:0"), column("SELECT LIMCREDITO || ':' || CODUSUCADASTRO FROM TGFCREDCLI"));
	}

	@Test
	public void parcelasDeContratoSemParcelaVencidaSaoListadas() throws Throwable {
		// The single installment falls due 10 days after the current time, so none is overdue and
		// it must still be listed.
		sql("INSERT INTO TGFPAR (CODPARC, NOMEPARC, CGC_CPF) VALUES (1, 'ANA', '11122233344')", "INSERT INTO TGFCREDCLI (CODCLIENTE, LIMCREDITO) VALUES (1, 100)",
				"INSERT INTO TGFCRED (CODCONTRATO, CODCLIENTE, NUNOTA) VALUES (5, 1, 100)",
				"INSERT INTO TGFFIN (NUFIN, NUNOTA, RECDESP, DTVENC, VLRDESDOB) VALUES (1, 100, 1, DATEADD('DAY', 10, CURRENT_TIMESTAMP), 200)");
		JsonObject situacao = json("CrediarioSP.getSituacaoParcelasCrediario", "{contrato:5}");
		assertEquals(1, situacao.getAsJsonArray("parcelasFiltradasCrediario").size());
	}

	/**
	 * Works like failureOf, but for removerCliente.
	 */
	private Throwable removerFalha(String body) {
		try {
			json("CrediarioSP.removerCliente", body);
			return null;
		} catch (Throwable e) {
			return e;
		}
	}
}

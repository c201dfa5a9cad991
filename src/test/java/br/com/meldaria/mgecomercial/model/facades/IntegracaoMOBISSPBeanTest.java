package br.com.meldaria.mgecomercial.model.facades;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import br.com.meldaria.ws.HostTestSupport;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;

/** IntegracaoMOBISSP from the host's start. */
public class IntegracaoMOBISSPBeanTest extends HostTestSupport {

	@Test
	public void configuracaoValidadaEArquivoMarcadoParaReprocessarELidoDaPastaDeProcessados() throws Throwable {
		File processar = Files.createTempDirectory("mobis").toFile();
		File processados = Files.createTempDirectory("mobisok").toFile();
		String config = "<requestBody><params pastaArquivosParaProcessar='" + processar + "' pastaArquivosProcessados='" + processados + "' intervaloExecucao='30' emailsParaErros='%s'/></requestBody>";
		assertEquals("O email erros@ não é um endereço válido. Informe um email válido.", failure("IntegracaoMOBISSP.salvarConfigIntegracao", String.format(config, "ok@empresa.com,erros@")));
		assertEquals(Arrays.asList("0"), column("SELECT COUNT(*) FROM TSIPAR"));
		call("IntegracaoMOBISSP.salvarConfigIntegracao", String.format(config, "ok@empresa.com"));
		assertEquals(Arrays.asList("CONFIGINTMOBIS:T", "INTERVINTMOBS:30"), column("SELECT CHAVE || ':' || COALESCE(CAST(INTEIRO AS VARCHAR), TIPO) FROM TSIPAR ORDER BY CHAVE"));

		call("IntegracaoMOBISSP.processar", null);
		sql("INSERT INTO TGFIMB (NUIMP, NOMEARQ, REPROCESSAR) VALUES (4, 'PO_1.txt', 'N')");
		assertEquals("Arquivo X.txt com número de importação 5 não encontrado.", failure("IntegracaoMOBISSP.marcarArquivosParaReprocessar", "<requestBody><arquivos><a><NUIMP>5</NUIMP><NOMEARQ>X.txt</NOMEARQ></a></arquivos></requestBody>"));
		call("IntegracaoMOBISSP.marcarArquivosParaReprocessar", "<requestBody><arquivos><a><NUIMP>4</NUIMP><NOMEARQ>PO_1.txt</NOMEARQ></a></arquivos></requestBody>");
		assertEquals(Arrays.asList("S"), column("SELECT REPROCESSAR FROM TGFIMB"));
		call("IntegracaoMOBISSP.processar", null);
		String registro = column("SELECT REPROCESSAR || ':' || QTDPROC || ':' || MSG FROM TGFIMB").get(0);
		assertTrue(registro, registro.startsWith("N:1:") && registro.contains("Arquivo PO_1.txt não existe."));
	}
}

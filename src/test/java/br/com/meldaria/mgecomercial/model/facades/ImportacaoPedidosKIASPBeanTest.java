package br.com.meldaria.mgecomercial.model.facades;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import br.com.meldaria.ws.HostTestSupport;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;

/** ImportacaoPedidosKIASP from the host's start. */
public class ImportacaoPedidosKIASPBeanTest extends HostTestSupport {

	private static String campo(String linha, int inicio, String valor) {
		StringBuilder b = new StringBuilder(linha);
		b.replace(inicio - 1, inicio - 1 + valor.length(), valor);
		return b.toString();
	}

	@Test
	public void processarArquivosRegistraOArquivoEOsErrosDosPedidosEMoveOArquivo() throws Throwable {
		File processar = Files.createTempDirectory("processar").toFile();
		File processados = Files.createTempDirectory("processados").toFile();
		String branco = String.format("%180s", "");
		String header = campo(campo(campo(branco, 1, "0"), 15, "11222333000144"), 33, "0007");
		String transacao = campo(campo(campo(campo(campo(campo(branco, 1, "1"), 7, "15012024"), 15, "000123"), 21, "R"), 22, "PECA-01"), 38, "000002000");
		transacao = campo(transacao, 47, "1");
		Files.write(new File(processar, "pedidos.txt").toPath(), Arrays.asList(header, transacao, campo(branco, 1, "9")));

		assertEquals("Diretório para arquivos processados não existe ou inválido", failure("ImportacaoPedidosKIASP.saveConfigImportadorPedidos",
				"<requestBody><params pathProcessar='" + processar + "' pathProcessados='/nao/existe'/></requestBody>"));
		call("ImportacaoPedidosKIASP.saveConfigImportadorPedidos", "<requestBody><params pathProcessar='" + processar + "' pathProcessados='" + processados
				+ "' emailErros='erros@empresa.com' intervaloExecucao='15'/></requestBody>");
		assertEquals(Arrays.asList("INTERVIMPPEDKIA:15"), column("SELECT CHAVE || ':' || INTEIRO FROM TSIPAR WHERE CHAVE = 'INTERVIMPPEDKIA'"));

		call("ImportacaoPedidosKIASP.processarArquivos", null);
		assertEquals(Arrays.asList("pedidos.txt:1:0:1:N"), column("SELECT NOMEARQ || ':' || QTDPEDIDOS || ':' || QTDIMP || ':' || QTDNIMP || ':' || REPROCESSAR FROM TGFAIP"));
		String msg = column("SELECT STATUS || ':' || NROPED || ':' || MSG FROM TGFPIM").get(0);
		assertTrue(msg, msg.startsWith("N:123:") && msg.contains("Parceiro com CNPJ: 11222333000144 não encontrado") && msg.contains("Parceiro transportadora: 7 não existe"));
		assertEquals(Arrays.asList("erros@empresa.com:Importação do arquivo: 'pedidos.txt' (*)"), column("SELECT EMAIL || ':' || ASSUNTO FROM TMDFMG"));
		assertTrue(new File(processados, "pedidos.txt").exists() && !new File(processar, "pedidos.txt").exists());

		call("ImportacaoPedidosKIASP.reprocessarArquivos", "<requestBody><params><nuImp>1</nuImp></params></requestBody>");
		assertEquals(Arrays.asList("S"), column("SELECT REPROCESSAR FROM TGFAIP"));
	}
}

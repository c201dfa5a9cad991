package br.com.meldaria.mgecomercial.model.facades;

import static org.junit.Assert.assertEquals;

import br.com.meldaria.ws.HostTestSupport;

import org.junit.Test;

/** ImportacaoTabelasProdutosPrecosSP from the host's start. */
public class ImportacaoTabelasProdutosPrecosSPBeanTest extends HostTestSupport {

	@Test
	public void tabelaDePrecoVigenteEPlanilhaAusenteDaSessao() throws Throwable {
		sql("INSERT INTO TGFTAB (NUTAB, CODTAB, DTVIGOR) VALUES (1, 4, DATE '2020-01-01')", "INSERT INTO TGFTAB (NUTAB, CODTAB, DTVIGOR) VALUES (3, 4, DATE '2021-01-01')", "INSERT INTO TGFTAB (NUTAB, CODTAB, DTVIGOR) VALUES (5, 6, DATE '2022-01-01')");
		assertEquals("3", call("ImportacaoTabelasProdutosPrecosSP.getDadosTabelaPreco", "<requestBody><parametros codTabDolar='4'/></requestBody>").getChild("tabelaPreco").getChildText("nuTab"));
		assertEquals("Arquivo de Origem não encontrado na sessão, portanto, deve ser importado novamente.",
				failure("ImportacaoTabelasProdutosPrecosSP.inativarProdutos", "<requestBody><parametros chave='planilha' numeroLinhaInicial='1' numeroColunaInicial='1'/></requestBody>"));
	}
}

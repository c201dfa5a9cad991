package br.com.meldaria.mgecomercial.model.facades;

import static org.junit.Assert.assertEquals;

import br.com.meldaria.ws.HostTestSupport;

import java.util.ArrayList;
import java.util.List;

import org.jdom.Element;
import org.junit.Test;

/** ConsultaProdutosSP from the host's start. */
public class ConsultaProdutosSPBeanTest extends HostTestSupport {

	@Test
	public void consultaProdutosTrazOsAtivosDaBuscaComPrecoDaTabelaEEstoqueMenosReservas() throws Throwable {
		sql("INSERT INTO TSIPAR (CHAVE, CODUSU, TIPO, INTEIRO) VALUES ('os.tipo.tabela.preco', 0, 'I', 0)",
				"INSERT INTO TGFPRO (CODPROD, DESCRPROD, ATIVO, CODVOL, DECQTD, DECVLR, USOPROD) VALUES (100, 'CANETA AZUL', 'S', 'UN', 2, 2, 'R')",
				"INSERT INTO TGFPRO (CODPROD, DESCRPROD, ATIVO, CODVOL, DECQTD, DECVLR, USOPROD) VALUES (101, 'CANETA PRETA', 'S', 'CX', 0, 2, 'R')",
				"INSERT INTO TGFPRO (CODPROD, DESCRPROD, ATIVO, CODVOL, DECQTD, DECVLR, USOPROD) VALUES (102, 'CANETA VERDE', 'N', 'UN', 0, 2, 'R')",
				"INSERT INTO TGFPRO (CODPROD, DESCRPROD, ATIVO, CODVOL, DECQTD, DECVLR, USOPROD) VALUES (103, 'LAPIS', 'S', 'UN', 0, 2, 'R')",
				"INSERT INTO TGFTAB (NUTAB, CODTAB, DTVIGOR) VALUES (1, 5, DATE '2020-01-01')",
				"INSERT INTO TGFEXC (NUTAB, CODPROD, CODLOCAL, CONTROLE, VLRVENDA) VALUES (1, 100, 0, ' ', 2.5)",
				"INSERT INTO TGFEXC (NUTAB, CODPROD, CODLOCAL, CONTROLE, VLRVENDA) VALUES (1, 101, 0, ' ', 30)",
				"INSERT INTO TGFEST (CODEMP, CODPROD, CODLOCAL, CONTROLE, CODPARC, TIPO, ESTOQUE, RESERVADO, ATIVO) VALUES (1, 100, 10, ' ', 0, 'P', 40, 5, 'S')",
				"INSERT INTO TGFEST (CODEMP, CODPROD, CODLOCAL, CONTROLE, CODPARC, TIPO, ESTOQUE, RESERVADO, ATIVO) VALUES (1, 101, 10, ' ', 0, 'P', 7, 0, 'S')");
		Element produtos = call("ConsultaProdutosSP.consultaProdutos",
				"<requestBody><filtros><criterio resourceID='teste'><VALOR>caneta</VALOR><NUTAB>1</NUTAB></criterio></filtros></requestBody>").getChild("produtos");
		List<String> linhas = new ArrayList<String>();
		for (Object o : produtos.getChildren("produto")) {
			Element p = (Element) o;
			linhas.add(p.getChildText("CODPROD") + ":" + p.getChildText("Preço_1") + ":" + p.getChildText("Estoque_1"));
		}
		assertEquals("[100:2.50:35.00, 101:30.00:7]", linhas.toString());
	}
}

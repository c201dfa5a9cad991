/*
 * Covers the product lookup service: the search list with price and stock, and the promotion
 * filter. It also covers pending inbound orders with their cost variation, images, the net value
 * of a damaged serial and quantity-discount tiers. Each test seeds only the tables its call reads.
 * Results come back as XML elements, whose child texts are compared as joined strings.
 */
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
		// Seeds three pens and a pencil. Products 100, 101 and 103 are active, 102 is inactive,
		// and only 100 and 101 have a price in table 1 and a stock row. Product 100 shows
		// quantities with 2 decimals and 101 with none.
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
		// The search term is lowercase while the descriptions are uppercase, so the match ignores
		// case.
		Element produtos = call("ConsultaProdutosSP.consultaProdutos",
				"<requestBody><filtros><criterio resourceID='teste'><VALOR>caneta</VALOR><NUTAB>1</NUTAB></criterio></filtros></requestBody>").getChild("produtos");
		List<String> linhas = new ArrayList<String>();
		// Builds one CODPROD:price:stock string per returned product, in the order returned.
		for (Object o : produtos.getChildren("produto")) {
			Element p = (Element) o;
			linhas.add(p.getChildText("CODPROD") + ":" + p.getChildText("Preço_1") + ":" + p.getChildText("Estoque_1"));
		}
		// Product 100 shows its 40 in stock less 5 reserved as 35.00, with 2 quantity decimals.
		// Product 101 shows 7 with none. The inactive 102 and the pencil are left out.
		assertEquals("[100:2.50:35.00, 101:30.00:7]", linhas.toString());
	}

	@Test
	public void consultaProdutosEmPromocaoTrazSoOsDePromocaoVigente() throws Throwable {
		// Promotion 1 on product 100 has no end date, promotion 2 on 101 ended in 2020, and 102
		// has no promotion.
		sql("INSERT INTO TSIPAR (CHAVE, CODUSU, TIPO, INTEIRO) VALUES ('os.tipo.tabela.preco', 0, 'I', 0)",
				"INSERT INTO TSIUSU (CODUSU, NOMEUSU, CODEMP) VALUES (0, 'SUP', 1)",
				"INSERT INTO TGFPRO (CODPROD, DESCRPROD, ATIVO, CODVOL, DECQTD, DECVLR, USOPROD) VALUES (100, 'CANETA AZUL', 'S', 'UN', 0, 2, 'R')",
				"INSERT INTO TGFPRO (CODPROD, DESCRPROD, ATIVO, CODVOL, DECQTD, DECVLR, USOPROD) VALUES (101, 'CANETA PRETA', 'S', 'UN', 0, 2, 'R')",
				"INSERT INTO TGFPRO (CODPROD, DESCRPROD, ATIVO, CODVOL, DECQTD, DECVLR, USOPROD) VALUES (102, 'CANETA VERDE', 'S', 'UN', 0, 2, 'R')",
				"INSERT INTO TGFDES (NUPROMOCAO, CODPROD, DTINICIAL, PERCENTUAL) VALUES (1, 100, DATE '2020-01-01', 10)",
				"INSERT INTO TGFDES (NUPROMOCAO, CODPROD, DTINICIAL, DTFINAL, PERCENTUAL) VALUES (2, 101, DATE '2020-01-01', DATE '2020-02-01', 10)");
		Element produtos = call("ConsultaProdutosSP.consultaProdutos",
				"<requestBody><filtros><isPromocao>true</isPromocao><criterio resourceID='teste'><VALOR>caneta</VALOR></criterio></filtros></requestBody>").getChild("produtos");
		// Only the product whose promotion is still running comes back.
		assertEquals(1, produtos.getChildren("produto").size());
		assertEquals("100", ((Element) produtos.getChildren("produto").get(0)).getChildText("CODPROD"));
	}

	@Test
	public void entradasPendentesComparamOPedidoComAUltimaCompraConfirmada() throws Throwable {
		// Three notes for product 100: 50 is a confirmed purchase at unit price 2, and 52 is a
		// later purchase in status A at unit price 1. Note 51 is a pending order of 10, with 4
		// received, at unit price 2.5.
		sql("INSERT INTO TSIPAR (CHAVE, CODUSU, TIPO, LOGICO) VALUES ('mge.com.exibe.variacao.custo.consulta.precos', 0, 'L', 'S')",
				"INSERT INTO TSIPAR (CHAVE, CODUSU, TIPO, INTEIRO) VALUES ('mge.data.previsao.mostrar.entradas.pendentes', 0, 'I', 0)",
				"INSERT INTO TSIEMP (CODEMP) VALUES (1)", "INSERT INTO TGFLOC (CODLOCAL, DESCRLOCAL) VALUES (10, 'DEPOSITO')",
				"INSERT INTO TGFPAR (CODPARC, NOMEPARC) VALUES (0, 'SEM PARCEIRO')",
				"INSERT INTO TGFTOP (CODTIPOPER, DHALTER) VALUES (1, TIMESTAMP '2020-01-01 00:00:00')",
				"INSERT INTO TGFCAB (NUNOTA, CODEMP, TIPMOV, STATUSNOTA, DTNEG, CODPARC, CODTIPOPER, DHTIPOPER) VALUES (50, 1, 'C', 'L', DATE '2024-01-10', 0, 1, TIMESTAMP '2020-01-01 00:00:00')",
				"INSERT INTO TGFCAB (NUNOTA, CODEMP, TIPMOV, STATUSNOTA, DTNEG, CODPARC, CODTIPOPER, DHTIPOPER) VALUES (52, 1, 'C', 'A', DATE '2024-01-20', 0, 1, TIMESTAMP '2020-01-01 00:00:00')",
				"INSERT INTO TGFCAB (NUNOTA, CODEMP, TIPMOV, STATUSNOTA, PENDENTE, DTNEG, CODPARC, CODTIPOPER, DHTIPOPER) VALUES (51, 1, 'O', 'L', 'S', DATE '2024-02-01', 0, 1, TIMESTAMP '2020-01-01 00:00:00')",
				"INSERT INTO TGFITE (NUNOTA, SEQUENCIA, CODPROD, CODEMP, CODLOCALORIG, CONTROLE, VLRUNIT) VALUES (50, 1, 100, 1, 10, ' ', 2)",
				"INSERT INTO TGFITE (NUNOTA, SEQUENCIA, CODPROD, CODEMP, CODLOCALORIG, CONTROLE, VLRUNIT) VALUES (52, 1, 100, 1, 10, ' ', 1)",
				"INSERT INTO TGFITE (NUNOTA, SEQUENCIA, CODPROD, CODEMP, CODLOCALORIG, CONTROLE, PENDENTE, QTDNEG, QTDENTREGUE, VLRUNIT) VALUES (51, 1, 100, 1, 10, ' ', 'S', 10, 4, 2.5)");
		Element entrada = call("ConsultaProdutosSP.getEntradasPendentes", "<requestBody><criterio CODPROD='100'/></requestBody>").getChild("entradasPendentes").getChild("entradaPendente");
		// The pending quantity is 10 − 4 = 6. The 20.00 matches (2.5 − 2) / 2.5 × 100 measured
		// against the confirmed purchase 50. The later unconfirmed note 52, at unit price 1, would
		// give 60.
		assertEquals("51:6:20.00", entrada.getChildText("NUNOTA") + ":" + entrada.getChildText("QTD") + ":" + entrada.getChildText("VARIACAO"));
	}

	@Test
	public void imagensDoProdutoEValorLiquidoDaSerieAvariada() throws Throwable {
		sql("INSERT INTO TGFIAP (CODPROD, NOMEARQ) VALUES (100, 'caneta.png')", "INSERT INTO TGFTAB (NUTAB, CODTAB, DTVIGOR) VALUES (1, 5, DATE '2020-01-01')",
				"INSERT INTO TGFEXC (NUTAB, CODPROD, CODLOCAL, CONTROLE, VLRVENDA) VALUES (1, 100, 0, ' ', 200)", "INSERT INTO TGFAVA (NROSERIE, PERCDESC) VALUES ('S1', 15)");
		// The image path is the stored file name.
		assertEquals("caneta.png", call("ConsultaProdutosSP.getImagensProduto", "<requestBody><criterio CODPROD='100'/></requestBody>").getChild("paths").getChildText("path"));
		// The table price of 200, less the 15 percent recorded for serial S1, gives 170.00.
		assertEquals("170.00", call("ConsultaProdutosSP.getValorLiquidoSerie", "<requestBody><params codProd='100' nuTab='1' serie='S1'/></requestBody>").getAttributeValue("vlrLiquido"));
	}

	@Test
	public void descontoPorQuantidadeEmValorTiraOValorDoPrecoDaTabela() throws Throwable {
		// The tier for promotion 7 stores 30 with TIPDESC V, so the 30 is read as a value and not
		// as a percent.
		sql("INSERT INTO TGFDES (NUPROMOCAO, USADESCQTD) VALUES (7, 'S')", "INSERT INTO TGFDPQ (NUPROMOCAO, SEQUENCIA, PERCDESC, QTDE, TIPDESC) VALUES (7, 1, 30, 10, 'V')");
		Element faixa = call("ConsultaProdutosSP.getDescontoPorQuantidade", "<requestBody><criterio NUPROMOCAO='7' PRECOTAB='120'/></requestBody>").getChild("desconto").getChild("descPorQuantidade");
		// Taking 30 off a table price of 120 is 25.00 percent and leaves 90.00.
		assertEquals("30:25.00:90.00", faixa.getChildText("VLRDESC") + ":" + faixa.getChildText("PERCDESC") + ":" + faixa.getChildText("PRECO"));
	}
}

/*
 * Drives the cart service of ConsultaProdutosSP through ServiceDispatcher with JSON bodies. Each
 * test first seeds parameter, product, price-table and exception-price rows with sql, then reads
 * TGFCAC back to check each row's sequence, product, quantity and total.
 */
package br.com.meldaria.mgecomercial.model.facades;

import static org.junit.Assert.assertEquals;

import br.com.meldaria.ws.HostTestSupport;
import br.com.meldaria.ws.ServiceDispatcher;

import com.google.gson.JsonParser;

import java.util.Arrays;

import org.junit.Test;

/** ConsultaProdutosSP's cart (CarrinhoHelper) from the host's start, with JSON bodies. */
public class ConsultaProdutosSPCarrinhoTest extends HostTestSupport {

	/**
	 * Adds qtd units of codProd to the cart of fake note 1 on price table 1 with no discount. A
	 * negative qtd takes units out, as the first test shows.
	 */
	private void carrinho(int codProd, int qtd) throws Throwable {
		ServiceDispatcher.dispatch("ConsultaProdutosSP.addVariosProdutosNoCarrinho", JsonParser.parseString("{\"resourceID\":\"teste\",\"nuNota\":1,\"isNuNotaFake\":true,\"percDesc\":0,\"nuTab\":1,\"codProd\":"
				+ codProd + ",\"qtdProdutos\":" + qtd + "}").getAsJsonObject());
	}

	@Test
	public void carrinhoGuardaOsProdutosComPrecoDaTabelaERetiraPelaQuantidadeNegativa() throws Throwable {
		// In table 1's exception prices, product 100 costs 2.5 and product 101 costs 30; the
		// expected totals below multiply these by quantity.
		sql("INSERT INTO TSIPAR (CHAVE, CODUSU, TIPO, INTEIRO) VALUES ('os.tipo.tabela.preco', 0, 'I', 0)",
				"INSERT INTO TGFPRO (CODPROD, DESCRPROD, ATIVO, CODVOL, DECQTD, DECVLR, USOPROD) VALUES (100, 'CANETA AZUL', 'S', 'UN', 2, 2, 'R'), (101, 'CANETA PRETA', 'S', 'CX', 0, 2, 'R')",
				"INSERT INTO TGFTAB (NUTAB, CODTAB, DTVIGOR) VALUES (1, 5, DATE '2020-01-01')", "INSERT INTO TGFEXC (NUTAB, CODPROD, CODLOCAL, CONTROLE, VLRVENDA) VALUES (1, 100, 0, ' ', 2.5), (1, 101, 0, ' ', 30)");
		carrinho(100, 2);
		carrinho(101, 3);
		// Rows get SEQCAC 1 and 2 in insertion order, with totals 2 × 2.5 = 5 and 3 × 30 = 90.
		assertEquals(Arrays.asList("1:100:2:5", "2:101:3:90"), column("SELECT SEQCAC || ':' || CODPROD || ':' || CAST(QTDPRODUTO AS INT) || ':' || CAST(PRECOTOTAL AS INT) FROM TGFCAC ORDER BY SEQCAC"));
		// Taking 1 from 3 leaves 2 × 30 = 60. Taking 5 from 2 goes below zero, and the expected
		// result has no row for product 100. SEQCAC 2 is kept, not renumbered.
		carrinho(101, -1);
		carrinho(100, -5);
		assertEquals(Arrays.asList("2:101:2:60"), column("SELECT SEQCAC || ':' || CODPROD || ':' || CAST(QTDPRODUTO AS INT) || ':' || CAST(PRECOTOTAL AS INT) FROM TGFCAC"));
	}

	@Test
	public void quantidadeEditadaSemPrecoSelecionadoComDescontoNoCarrinhoFicaSemPreco() throws Throwable {
		// The price is the same as above, with the cart discount key set to S and
		// com.preco.por.controle set to N.
		sql("INSERT INTO TSIPAR (CHAVE, CODUSU, TIPO, INTEIRO) VALUES ('os.tipo.tabela.preco', 0, 'I', 0)", "INSERT INTO TSIPAR (CHAVE, CODUSU, TIPO, LOGICO) VALUES ('com.preco.por.controle', 0, 'L', 'N')",
				"INSERT INTO TSIPAR (CHAVE, CODUSU, TIPO, LOGICO) VALUES ('mgecom.habilita.desconto.carrinho.produtos', 0, 'L', 'S')",
				"INSERT INTO TGFPRO (CODPROD, DESCRPROD, ATIVO, CODVOL, DECQTD, DECVLR, USOPROD) VALUES (100, 'CANETA AZUL', 'S', 'UN', 2, 2, 'R')",
				"INSERT INTO TGFTAB (NUTAB, CODTAB, DTVIGOR) VALUES (1, 5, DATE '2020-01-01')", "INSERT INTO TGFEXC (NUTAB, CODPROD, CODLOCAL, CONTROLE, VLRVENDA) VALUES (1, 100, 0, ' ', 2.5)");
		carrinho(100, 2);
		// The edit changes QTDPRODUTO to 3 while PRECOSELECIONADO is empty. The row must keep the
		// new quantity with a total of 0 rather than 3 × 2.5 = 7.5.
		ServiceDispatcher.dispatch("ConsultaProdutosSP.onEditEndCarrinho", JsonParser.parseString("{\"resourceID\":\"teste\",\"nuNota\":1,\"isNuNotaFake\":true,\"nuTab\":1,\"calcularPrecoDinamico\":true,"
				+ "\"modifiedField\":\"QTDPRODUTO\",\"produto\":{\"SEQCAC\":\"1\",\"CODPROD\":\"100\",\"CODVOL\":\"UN\",\"QTDPRODUTO\":\"3\",\"PRECOSELECIONADO\":\"\",\"DECVLR\":\"2\"}}").getAsJsonObject());
		assertEquals(Arrays.asList("100:3:0"), column("SELECT CODPROD || ':' || CAST(QTDPRODUTO AS INT) || ':' || CAST(PRECOTOTAL AS INT) FROM TGFCAC"));
	}
}

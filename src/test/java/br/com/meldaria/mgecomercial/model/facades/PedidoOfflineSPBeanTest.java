/*
 * Calls PedidoOfflineSP targets with XML bodies and reads the JSON response of each call. The
 * batch test checks the success and error lists for each order, and checks that TGFCAB and TGFFIN
 * hold only the rows of the order that succeeded. The other tests check payment-type installments,
 * the product catalog with its stock and price, and promotional discounts.
 */
package br.com.meldaria.mgecomercial.model.facades;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import br.com.meldaria.ws.HostTestSupport;
import br.com.meldaria.ws.ServiceDispatcher;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.meldaria.util.XMLUtils;

import java.util.Arrays;

import org.junit.Test;

/** PedidoOfflineSP from the host's start. */
public class PedidoOfflineSPBeanTest extends HostTestSupport {

	private JsonObject json(String target, String body) throws Throwable {
		return ServiceDispatcher.dispatch(target, XMLUtils.stringToElement(body)).getJsonResponse();
	}

	@Test
	public void pedidosEmLoteClonamOModeloEUmPedidoComFalhaNaoDeixaRastro() throws Throwable {
		// Model note 200 carries operation type 900 and NUMNOTA 77. User 0's default cost center
		// is 15, while seller 5's is 0.
		sql("INSERT INTO TSIUSU (CODUSU, NOMEUSU, CODCENCUSPAD) VALUES (0, 'SUP', 15)",
				"INSERT INTO TGFVEN (CODVEND, APELIDO, CODCENCUSPAD) VALUES (5, 'JOSE', 0)",
				"INSERT INTO TGFCAB (NUNOTA, CODEMP, CODPARC, CODTIPOPER, CODTIPVENDA, CODVEND, CODUSU, TIPMOV, STATUSNOTA, NUMNOTA) VALUES (200, 1, 1, 900, 10, 5, 0, 'P', 'A', 77)");
		// The template takes the model tag and the first installment's due date. Each order sets
		// partner 2 and two installments of 5.
		String pedido = "<pedido><cabecalho>%s<CODPARC>2</CODPARC></cabecalho><itens><item><CODPROD>100</CODPROD><QTDNEG>4</QTDNEG></item></itens>"
				+ "<financeiros><financeiro><DTVENC>%s</DTVENC><VLRDESDOB>5</VLRDESDOB></financeiro><financeiro><DTVENC>10/08/2024</DTVENC><VLRDESDOB>5</VLRDESDOB></financeiro></financeiros></pedido>";
		// The first order is valid, the second lacks NUNOTA_MODELO, and the third has a due date
		// that cannot be parsed.
		JsonObject lote = json("PedidoOfflineSP.incluirAlternarPedidosInBatch", "<requestBody><pedidos>"
				+ String.format(pedido, "<NUNOTA_MODELO>200</NUNOTA_MODELO>", "10/07/2024") + String.format(pedido, "", "10/07/2024")
				+ String.format(pedido, "<NUNOTA_MODELO>200</NUNOTA_MODELO>", "dia 10") + "</pedidos></requestBody>");
		assertEquals(1, lote.get("totalSuccess").getAsInt());
		assertEquals(201, lote.getAsJsonArray("success").get(0).getAsJsonObject().get("nunota").getAsInt());
		JsonArray erros = lote.getAsJsonArray("errors");
		assertEquals(2, erros.size());
		// The first error reported is the second order's, and its message names NUNOTA_MODELO.
		assertTrue(erros.get(0).getAsJsonObject().get("message").getAsString().contains("NUNOTA_MODELO"));
		// The clone copies operation type 900 but takes partner 2 from the body and has no
		// NUMNOTA. The failed third order leaves no TGFCAB row.
		assertEquals(Arrays.asList("200:1:900:77", "201:2:900:null"), column("SELECT NUNOTA || ':' || CODPARC || ':' || CODTIPOPER || ':' || COALESCE(CAST(NUMNOTA AS VARCHAR), 'null') FROM TGFCAB ORDER BY NUNOTA"));
		// Installments get SEQUENCIA 1 and 2, DESDOBRAMENTO 0 and 1, and cost center 15. That
		// matches the user's default, not the seller's.
		assertEquals(Arrays.asList("201:1:0:15", "201:2:1:15"), column("SELECT NUNOTA || ':' || SEQUENCIA || ':' || DESDOBRAMENTO || ':' || CODCENCUS FROM TGFFIN ORDER BY NUFIN"));
	}

	@Test
	public void parcelaDeUmParceiroFixoLevaOParceiro() throws Throwable {
		// Payment type 20 has one installment bound to partner 6, and the response must carry that
		// partner.
		sql("INSERT INTO TSIPAR (CHAVE, CODUSU, TIPO, LOGICO) VALUES ('com.taxa.boleta.total.nota', 0, 'L', 'N')",
				"INSERT INTO TGFTPV (CODTIPVENDA, DHALTER, ATIVO, DESCRTIPVENDA) VALUES (20, TIMESTAMP '2024-01-01 00:00:00', 'S', 'A PRAZO')",
				"INSERT INTO TGFPPG (CODTIPVENDA, SEQUENCIA, PRAZO, PERCENTUAL, TIPOEMP, CODEMP, TIPOPAR, CODPARC) VALUES (20, 1, 30, 100, 'T', 0, 'C', 6)");
		JsonObject parcela = json("PedidoOfflineSP.getTiposNegociacao", "<requestBody><params number='0' size='10'/></requestBody>")
				.getAsJsonArray("content").get(0).getAsJsonObject().getAsJsonArray("parcelas").get(0).getAsJsonObject();
		assertEquals(6, parcela.get("codParc").getAsInt());
	}

	@Test
	public void catalogoSegueOFiltroDaConfiguracaoEAVigenciaDosDescontos() throws Throwable {
		// The default configuration's product expression keeps group 1, so product 101 is filtered
		// out.
		sql("INSERT INTO TSIPOC (CODCONFIG, DESCRCONFIG, PADRAO, PRODUTOEXP) VALUES (1, 'VENDEDORES', 'S', 'this.CODGRUPOPROD = 1')",
				"INSERT INTO TGFPRO (CODPROD, DESCRPROD, CODVOL, ATIVO, CODGRUPOPROD) VALUES (100, 'CANETA', 'UN', 'S', 1)",
				"INSERT INTO TGFPRO (CODPROD, DESCRPROD, CODVOL, ATIVO, CODGRUPOPROD) VALUES (101, 'LAPIS', 'UN', 'S', 2)",
				"INSERT INTO TGFEST (CODEMP, CODPROD, CODLOCAL, CONTROLE, CODPARC, TIPO, ESTOQUE, RESERVADO, ATIVO) VALUES (1, 100, 1, ' ', 0, 'P', 20, 2, 'S')",
				"INSERT INTO TGFTAB (NUTAB, CODTAB, DTVIGOR) VALUES (1, 0, TIMESTAMP '2024-01-01 00:00:00')",
				"INSERT INTO TGFEXC (NUTAB, CODPROD, CODLOCAL, CONTROLE, VLRVENDA) VALUES (1, 100, 0, ' ', 2.5)",
				"INSERT INTO TGFDES (NUPROMOCAO, CODPROD, CODPARC, GRUPODESCPARC, GRUPODESCPROD, TIPGRUPO, TIPGRUPOPROD, PERCENTUAL, DTINICIAL, DTFINAL) VALUES (1, 100, 2, '***************', '***************', 'T', 'P', 10, TIMESTAMP '2024-01-01 00:00:00', TIMESTAMP '2099-12-31 00:00:00')",
				"INSERT INTO TGFDES (NUPROMOCAO, CODPROD, CODPARC, GRUPODESCPARC, GRUPODESCPROD, TIPGRUPO, TIPGRUPOPROD, PERCENTUAL, DTINICIAL, DTFINAL) VALUES (2, 100, 2, '***************', '***************', 'T', 'P', 10, TIMESTAMP '2024-01-01 00:00:00', TIMESTAMP '2024-01-31 00:00:00')");
		JsonObject pagina = json("PedidoOfflineSP.getProdutos", "<requestBody><params number='0' size='10'/></requestBody>");
		assertEquals(1, pagina.get("totalElements").getAsInt());
		JsonObject produto = pagina.getAsJsonArray("content").get(0).getAsJsonObject();
		// Price 2.5 comes from the exception row, and quantity 18 is stock 20 minus reserved 2.
		assertEquals("2.5:18", produto.get("preco").getAsString() + ":" + produto.getAsJsonArray("estoques").get(0).getAsJsonObject().get("quantidade").getAsString());
		// Promotion 2 has already ended, so only promotion 1 counts.
		assertEquals(1, json("PedidoOfflineSP.getDescontosPromocionais", "<requestBody><params number='0' size='10'/></requestBody>").get("totalElements").getAsInt());
	}
}

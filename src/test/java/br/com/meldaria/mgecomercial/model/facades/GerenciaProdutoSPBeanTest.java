/*
 * Exercises the product-management queries over one product sold under a single sales TOP, with
 * two confirmed notes (status 'L') and one pending note ('P'). The first test reuses the same
 * notes for statistics, stock extract, price movements, monthly totals, TOP groups and the
 * last-deal update. It widens the data with updates between calls, so the order of the calls
 * matters. The second test checks the ranking by partner and by partner profile. Both tests seed
 * the same four TSIPAR parameters first.
 */
package br.com.meldaria.mgecomercial.model.facades;

import static org.junit.Assert.assertEquals;

import br.com.meldaria.ws.HostTestSupport;

import java.math.BigDecimal;
import java.util.Arrays;

import org.jdom.Element;
import org.junit.Test;

/** GerenciaProdutoSP from the host's start. */
public class GerenciaProdutoSPBeanTest extends HostTestSupport {

	@Test
	public void estatisticasDoProdutoPorGrupoDeTopEParceiro() throws Throwable {
		sql("INSERT INTO TSIPAR (CHAVE, CODUSU, TIPO, INTEIRO) VALUES ('fin.apresenta.nome.ou.razao.social', 0, 'I', 0)", "INSERT INTO TSIPAR (CHAVE, CODUSU, TIPO, NUMDEC) VALUES ('mult.litro.para.hectolitro', 0, 'F', 0)", "INSERT INTO TSIPAR (CHAVE, CODUSU, TIPO, LOGICO) VALUES ('controla.custo.local', 0, 'L', 'N')", "INSERT INTO TSIPAR (CHAVE, CODUSU, TIPO, LOGICO) VALUES ('controla.custo.controle', 0, 'L', 'N')",
				"INSERT INTO TGFVEN (CODVEND, APELIDO) VALUES (3, 'ANA')", "INSERT INTO TGFPAR (CODPARC, NOMEPARC, CODVEND) VALUES (10, 'LOJA', 3)", "INSERT INTO TGFPRO (CODPROD, DESCRPROD) VALUES (100, 'PARAFUSO')",
				"INSERT INTO TGFTOP (CODTIPOPER, DHALTER, GRUPO, GOLSINAL, GOLMPSINAL, GOLDEV) VALUES (1100, DATE '2020-01-01', 'VENDAS', -1, -1, 1)",
				"INSERT INTO TGFCAB (NUNOTA, CODPARC, CODTIPOPER, DHTIPOPER, DTNEG, STATUSNOTA) VALUES (1, 10, 1100, DATE '2020-01-01', DATE '2021-03-01', 'L')",
				"INSERT INTO TGFCAB (NUNOTA, CODPARC, CODTIPOPER, DHTIPOPER, DTNEG, STATUSNOTA) VALUES (2, 10, 1100, DATE '2020-01-01', DATE '2021-04-01', 'L')",
				"INSERT INTO TGFCAB (NUNOTA, CODPARC, CODTIPOPER, DHTIPOPER, DTNEG, STATUSNOTA) VALUES (3, 10, 1100, DATE '2020-01-01', DATE '2021-05-01', 'P')",
				"INSERT INTO TGFITE (NUNOTA, SEQUENCIA, CODPROD, QTDNEG, VLRTOT, VLRDESC, VLRIPI, VLRSUBST) VALUES (1, 1, 100, 2, 20, 0, 0, 0)",
				"INSERT INTO TGFITE (NUNOTA, SEQUENCIA, CODPROD, QTDNEG, VLRTOT, VLRDESC, VLRIPI, VLRSUBST) VALUES (2, 1, 100, 3, 30, 0, 0, 0)",
				"INSERT INTO TGFITE (NUNOTA, SEQUENCIA, CODPROD, QTDNEG, VLRTOT, VLRDESC, VLRIPI, VLRSUBST) VALUES (3, 1, 100, 9, 90, 0, 0, 0)");
		Element est = (Element) call("GerenciaProdutoSP.getEstatisticas", "<requestBody><criterio codProd='100'/></requestBody>").getChild("estats").getChild("estat");
		// Only the confirmed notes 1 and 2 count: 2 deals, the last on 01/04/2021, quantity 2 + 3
		// = 5 and value 20 + 30 = 50. Pending note 3, with 9 units worth 90, is left out.
		assertEquals("VENDAS LOJA ANA 01/04/2021 2", est.getChildText("GRUPO") + " " + est.getChildText("DESCRPARC") + " " + est.getChildText("APELIDOVEND") + " " + est.getChildText("DTULTNEG") + " " + est.getChildText("NRONEG"));
		assertEquals(5, new BigDecimal(est.getChildText("SOMAQTD")).intValue());
		assertEquals(50, new BigDecimal(est.getChildText("SOMAVALOR")).intValue());
		// Every item is marked as a stock exit and the product's current stock is set to 6, so the
		// extract can be checked against a known final balance.
		sql("UPDATE TGFITE SET ATUALESTOQUE = -1", "UPDATE TGFCAB SET CODEMP = 1", "INSERT INTO TGFEST (CODEMP, CODPROD, CODLOCAL, CONTROLE, CODPARC, TIPO, ESTOQUE) VALUES (1, 100, 0, ' ', 0, 'P', 6)");
		Element extratos = call("GerenciaProdutoSP.getExtrato", "<requestBody><criterio codProd='100' dtIni='01/01/2021' visualizarSaldo='true'/></requestBody>").getChild("extratos");
		StringBuilder kardex = new StringBuilder();
		for (Object e : extratos.getChildren("extrato")) {
			kardex.append(((Element) e).getChildText("NUNOTA")).append(':').append(new BigDecimal(((Element) e).getChildText("SALDO")).intValue()).append(' ');
		}
		// Balances run backward from the current stock of 6. After note 3 the balance is 6; before
		// it, 6 + 9 = 15, the balance after note 2; before note 2, 15 + 3 = 18, the balance after
		// note 1. So pending note 3 does count in the extract, unlike in the statistics.
		assertEquals("1:18 2:15 3:6 ", kardex.toString());
		// Unit prices become 10 for notes 1 and 3 and 12 for note 2. Each note also gets an entry
		// date and movement 'V' for the movements query.
		sql("UPDATE TGFITE SET VLRUNIT = VLRTOT / QTDNEG", "UPDATE TGFITE SET VLRUNIT = 12 WHERE NUNOTA = 2", "UPDATE TGFCAB SET DTENTSAI = DTNEG, TIPMOV = 'V'");
		StringBuilder movs = new StringBuilder();
		for (Object m : call("GerenciaProdutoSP.getMovimentos", "<requestBody><criterio codProd='100' usaPrecoVariavel='true'/></requestBody>").getChild("movs").getChildren()) {
			movs.append(((Element) m).getChildText("NUNOTA")).append(':').append(((Element) m).getChildText("VARIACAO")).append(' ');
		}
		// Newest first: note 2 sold at 12 against note 1's 10, a rise of 12/10 - 1 = 20.00%. Note
		// 1, with no earlier sale, shows 0, and pending note 3 is absent.
		assertEquals("2:20.00 1:0 ", movs.toString());
		StringBuilder mensais = new StringBuilder();
		for (Object n : call("GerenciaProdutoSP.getNegociacoesMensais", "<requestBody><criterio codProd='100'/></requestBody>").getChild("negs").getChildren("neg")) {
			mensais.append(((Element) n).getChildText("DTNEG")).append(':').append(new BigDecimal(((Element) n).getChildText("QTDNEG")).intValue()).append(' ');
		}
		// Monthly quantities of the confirmed notes only, keyed year/month: 2 in March and 3 in
		// April 2021.
		assertEquals("2021/03:2 2021/04:3 ", mensais.toString());
		assertEquals("VENDAS", call("GerenciaProdutoSP.getGruposTOPs", null).getChild("grupos").getChild("grupo").getChildText("value"));
		// The date is given as dd/MM/yyyy and read back in ISO form.
		call("GerenciaProdutoSP.atualizarUltNegociacao", "<requestBody><criterio codParc='10' dtUltNeg='01/04/2021'/></requestBody>");
		assertEquals(Arrays.asList("2021-04-01"), column("SELECT TO_CHAR(DTULTNEGOC, 'YYYY-MM-DD') FROM TGFPAR"));
	}

	/**
	 * Partner 11 (BAR) has a confirmed note worth 90 and a pending one worth 50, and partner 10
	 * (LOJA) has one confirmed note worth 20. Both share profile 5.
	 */
	@Test
	public void maioresParceirosEPerfisSomamAsVendasConfirmadas() throws Throwable {
		sql("INSERT INTO TSIPAR (CHAVE, CODUSU, TIPO, INTEIRO) VALUES ('fin.apresenta.nome.ou.razao.social', 0, 'I', 0)", "INSERT INTO TSIPAR (CHAVE, CODUSU, TIPO, NUMDEC) VALUES ('mult.litro.para.hectolitro', 0, 'F', 0)", "INSERT INTO TSIPAR (CHAVE, CODUSU, TIPO, LOGICO) VALUES ('controla.custo.local', 0, 'L', 'N')", "INSERT INTO TSIPAR (CHAVE, CODUSU, TIPO, LOGICO) VALUES ('controla.custo.controle', 0, 'L', 'N')",
				"INSERT INTO TGFTPP (CODTIPPARC, DESCRTIPPARC) VALUES (5, 'VAREJO')", "INSERT INTO TGFPAR (CODPARC, NOMEPARC, CODTIPPARC) VALUES (10, 'LOJA', 5), (11, 'BAR', 5)", "INSERT INTO TGFPRO (CODPROD, DESCRPROD) VALUES (100, 'PARAFUSO')",
				"INSERT INTO TGFTOP (CODTIPOPER, DHALTER, GRUPO, GOLSINAL, GOLMPSINAL, GOLDEV) VALUES (1100, DATE '2020-01-01', 'VENDAS', -1, -1, 1)",
				"INSERT INTO TGFCAB (NUNOTA, CODPARC, CODTIPOPER, DHTIPOPER, DTNEG, STATUSNOTA, VLRNOTA, VLRMOEDA) VALUES (1, 10, 1100, DATE '2020-01-01', DATE '2021-03-01', 'L', 20, 0), (2, 11, 1100, DATE '2020-01-01', DATE '2021-03-02', 'L', 90, 0), (3, 11, 1100, DATE '2020-01-01', DATE '2021-03-03', 'P', 50, 0)",
				"INSERT INTO TGFITE (NUNOTA, SEQUENCIA, CODPROD, QTDNEG, VLRTOT, VLRDESC, VLRIPI, VLRSUBST, USOPROD) VALUES (1, 1, 100, 2, 20, 0, 0, 0, 'R'), (2, 1, 100, 9, 90, 0, 0, 0, 'R'), (3, 1, 100, 5, 50, 0, 0, 0, 'R')");
		StringBuilder maiores = new StringBuilder();
		for (Object m : call("GerenciaProdutoSP.getMaioresParceiros", "<requestBody><criterio codProd='100'/></requestBody>").getChild("mparcs").getChildren("mparc")) {
			maiores.append(((Element) m).getChildText("DESCRPARC")).append(':').append(((Element) m).getChildText("SOMAVALOR")).append(' ');
		}
		// Ranked by value, highest first; BAR's pending 50 is left out.
		assertEquals("BAR:90 LOJA:20 ", maiores.toString());
		Element perfil = (Element) call("GerenciaProdutoSP.getPerfilParceiro", "<requestBody><criterio codProd='100'/></requestBody>").getChild("perfis").getChild("perfil");
		// The profile sums its partners' confirmed sales: 90 + 20 = 110.
		assertEquals("VAREJO 110", perfil.getChildText("DESCRTIPPARC") + " " + perfil.getChildText("SOMAVALOR"));
	}
}

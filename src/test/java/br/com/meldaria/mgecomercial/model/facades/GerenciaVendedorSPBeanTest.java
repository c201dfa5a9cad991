/*
 * Covers the partner and seller management services over one partner, 5, with two confirmed notes
 * and one pending. It checks last-deal updates, product and statistic queries, movements, monthly
 * deals and rankings. Every total checked counts only notes with status 'L', and item values are
 * net of discount, as the sums of 40 in both tests show.
 */
package br.com.meldaria.mgecomercial.model.facades;

import static org.junit.Assert.assertEquals;

import br.com.meldaria.ws.HostTestSupport;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Arrays;
import java.util.List;

import org.jdom.Element;
import org.junit.Test;

/** GerenciaParceiroSP and GerenciaVendedorSP from the host's start. */
public class GerenciaVendedorSPBeanTest extends HostTestSupport {

	@Test
	public void ultimaNegociacaoDoParceiroEProdutosNegociadosNoGrupo() throws Throwable {
		sql("INSERT INTO TGFPAR (CODPARC) VALUES (5)", "INSERT INTO TGFPRO (CODPROD, DESCRPROD, CODGRUPOPROD, PESOBRUTO) VALUES (10, 'AGUA', 1, 2)",
				"INSERT INTO TGFPRO (CODPROD, DESCRPROD, CODGRUPOPROD) VALUES (11, 'SUCO', 9)",
				"INSERT INTO TGFCAB (NUNOTA, STATUSNOTA, DTNEG) VALUES (1, 'L', DATE '2024-03-01')", "INSERT INTO TGFCAB (NUNOTA, STATUSNOTA, DTNEG) VALUES (2, 'L', DATE '2024-04-01')",
				"INSERT INTO TGFCAB (NUNOTA, STATUSNOTA, DTNEG) VALUES (3, 'P', DATE '2024-05-01')",
				"INSERT INTO TGFITE (NUNOTA, SEQUENCIA, CODPROD, QTDNEG, VLRTOT) VALUES (1, 1, 10, 3, 30)", "INSERT INTO TGFITE (NUNOTA, SEQUENCIA, CODPROD, QTDNEG, VLRTOT) VALUES (2, 1, 10, 1, 10)",
				"INSERT INTO TGFITE (NUNOTA, SEQUENCIA, CODPROD, QTDNEG, VLRTOT) VALUES (3, 1, 10, 9, 90)", "INSERT INTO TGFITE (NUNOTA, SEQUENCIA, CODPROD, QTDNEG, VLRTOT) VALUES (2, 2, 11, 1, 5)");
		// Both services write the same partner column, so the second call overwrites the date set
		// by the first.
		call("GerenciaParceiroSP.atualizarUltNegociacao", "<requestBody><criterio codParc='5' dtUltNeg='10/04/2024'/></requestBody>");
		assertEquals(Arrays.asList("10/04/2024"), column("SELECT TO_CHAR(DTULTNEGOC, 'DD/MM/YYYY') FROM TGFPAR"));
		call("GerenciaVendedorSP.atualizarUltNegociacao", "<requestBody><criterio codParc='5' dtUltNeg='11/04/2024'/></requestBody>");
		assertEquals(Arrays.asList("11/04/2024"), column("SELECT TO_CHAR(DTULTNEGOC, 'DD/MM/YYYY') FROM TGFPAR"));
		// Groups 1 to 5 take in product 10, which is in group 1, but not product 11, which is in
		// group 9.
		Element grupo = call("GerenciaParceiroSP.getProdutosNoGrupo", "<requestBody><criterio codGrupoProdIni='1' codGrupoProdFim='5'/></requestBody>").getChild("prodGrupos");
		assertEquals(1, grupo.getChildren("prodGrupo").size());
		Element prod = grupo.getChild("prodGrupo");
		// Product 10 totals 30 + 10 = 40 over the 2 confirmed notes, with gross weight 2 × (3 + 1)
		// = 8, first sold on 01/03/2024. Pending note 3 is excluded. The weight's four decimal
		// places are stripped before comparing.
		assertEquals("10:40:2:8:01/03/2024", prod.getChildText("CODPROD") + ":" + prod.getChildText("SOMAVALOR") + ":" + prod.getChildText("NRONEG") + ":" + prod.getChildText("PESOBRUTO").replace(".0000", "") + ":" + prod.getChildText("PRIMDTNEG"));
	}

	/**
	 * Note 1 carries technical seller 4 and sale type 7, note 2 has a discount of 2 on 12, and
	 * note 3 is pending.
	 */
	@Test
	public void consultasDoParceiroEDoVendedorSobreAsNotasConfirmadas() throws Throwable {
		sql("INSERT INTO TSIPAR (CHAVE, CODUSU, TIPO, INTEIRO) VALUES ('fin.apresenta.nome.ou.razao.social', 0, 'I', 0)", "INSERT INTO TSIPAR (CHAVE, CODUSU, TIPO, NUMDEC) VALUES ('mult.litro.para.hectolitro', 0, 'F', 0)",
				"INSERT INTO TGFVEN (CODVEND, APELIDO) VALUES (3, 'ANA')", "INSERT INTO TGFVEN (CODVEND, APELIDO) VALUES (4, 'BETO')", "INSERT INTO TGFTPP (CODTIPPARC, DESCRTIPPARC) VALUES (1, 'VAREJO')",
				"INSERT INTO TGFPAR (CODPARC, NOMEPARC, CODVEND, CODTIPPARC) VALUES (5, 'LOJA', 3, 1)", "INSERT INTO TGFGRU (CODGRUPOPROD, DESCRGRUPOPROD) VALUES (1, 'BEBIDAS')",
				"INSERT INTO TGFPRO (CODPROD, DESCRPROD, CODGRUPOPROD, PESOLIQ, PESOBRUTO) VALUES (10, 'AGUA', 1, 1, 2)", "INSERT INTO TGFTPD (CODTPD, DESCRICAO) VALUES (7, 'BALCAO')",
				"INSERT INTO TGFTOP (CODTIPOPER, DHALTER, GRUPO, GOLSINAL, GOLMPSINAL, GOLDEV) VALUES (1100, DATE '2020-01-01', 'VENDAS', -1, -1, 1)",
				"INSERT INTO TGFCAB (NUNOTA, CODPARC, CODVEND, CODVENDTEC, CODTPD, CODTIPOPER, DHTIPOPER, DTNEG, DTENTSAI, STATUSNOTA, VLRNOTA) VALUES (1, 5, 3, 4, 7, 1100, DATE '2020-01-01', DATE '2024-03-01', DATE '2024-03-02', 'L', 30)",
				"INSERT INTO TGFCAB (NUNOTA, CODPARC, CODVEND, CODTIPOPER, DHTIPOPER, DTNEG, DTENTSAI, STATUSNOTA, VLRNOTA) VALUES (2, 5, 3, 1100, DATE '2020-01-01', DATE '2024-04-10', DATE '2024-04-10', 'L', 12)",
				"INSERT INTO TGFCAB (NUNOTA, CODPARC, CODVEND, CODTIPOPER, DHTIPOPER, DTNEG, DTENTSAI, STATUSNOTA, VLRNOTA) VALUES (3, 5, 3, 1100, DATE '2020-01-01', DATE '2024-04-20', DATE '2024-04-20', 'P', 90)",
				"INSERT INTO TGFITE (NUNOTA, SEQUENCIA, CODPROD, QTDNEG, VLRUNIT, VLRTOT, VLRDESC, VLRIPI, VLRSUBST, USOPROD, ATUALESTOQUE) VALUES (1, 1, 10, 3, 10, 30, 0, 0, 0, 'R', -1)",
				"INSERT INTO TGFITE (NUNOTA, SEQUENCIA, CODPROD, QTDNEG, VLRUNIT, VLRTOT, VLRDESC, VLRIPI, VLRSUBST, USOPROD, ATUALESTOQUE) VALUES (2, 1, 10, 1, 12, 12, 2, 0, 0, 'R', -1)",
				"INSERT INTO TGFITE (NUNOTA, SEQUENCIA, CODPROD, QTDNEG, VLRUNIT, VLRTOT, VLRDESC, VLRIPI, VLRSUBST, USOPROD, ATUALESTOQUE) VALUES (3, 1, 10, 9, 10, 90, 0, 0, 0, 'R', -1)");
		Element estat = call("GerenciaParceiroSP.getEstatisticas", "<requestBody><criterio codParc='5'/></requestBody>").getChild("estats").getChild("estat");
		// Quantity 3 + 1 = 4 and value 30 + 12 - 2 = 40 over the 2 confirmed notes, the first
		// dated 01/03/2024.
		assertEquals("ANA:4:40:2:01/03/2024", estat.getChildText("APELIDOVEND") + ":" + estat.getChildText("SOMAQTD") + ":" + estat.getChildText("SOMAVALOR") + ":" + estat.getChildText("NRONEG") + ":" + estat.getChildText("PRIMDTNEG"));
		List<Element> movs = call("GerenciaParceiroSP.getMovimentos", "<requestBody><criterio codParc='5'/></requestBody>").getChild("movs").getChildren("mov");
		// Newest movement first: note 2's total of 12 less its discount of 2 gives 10. ACRESCDESC
		// is -2 / 12 = -16.67%, rounded here to one decimal place.
		assertEquals("2:10:-16.7", movs.get(0).getChildText("NUNOTA") + ":" + movs.get(0).getChildText("VLRTOT") + ":" + new BigDecimal(movs.get(0).getChildText("ACRESCDESC")).setScale(1, RoundingMode.HALF_UP));
		// Note 1's names come from its technical seller 4 and its sale type 7.
		assertEquals("BETO:BALCAO", movs.get(1).getChildText("APELIDOVENDTEC") + ":" + movs.get(1).getChildText("DESCRTPD"));
		assertEquals("40", call("GerenciaParceiroSP.getVendedor", "<requestBody><criterio codParc='5'/></requestBody>").getChild("vends").getChild("vend").getChildText("SOMAVALOR"));
		// the period and the TOP groups (with the partners of no group) bound the months; vlrNegPos keeps the quantity's sign
		Element neg = call("GerenciaVendedorSP.getNegociacoesMensais", "<requestBody><criterio codVend='3' dtIni='01/04/2024' grupos='VENDAS,${NULL}' vlrNegPos='true'/></requestBody>").getChild("negs");
		// From 01/04/2024 only note 2 is left, because note 1 is earlier and note 3 is pending.
		// One month is returned, with quantity -1 and value 10.
		assertEquals(1, neg.getChildren("neg").size());
		assertEquals("2024/04:-1:10", neg.getChild("neg").getChildText("DTNEG") + ":" + neg.getChild("neg").getChildText("QTDNEG") + ":" + neg.getChild("neg").getChildText("VLRNEG"));
		// With group COMPRAS nothing matches, since the TOP belongs to group VENDAS.
		assertEquals(0, call("GerenciaVendedorSP.getNegociacoesMensais", "<requestBody><criterio codVend='3' grupos='COMPRAS'/></requestBody>").getChild("negs").getChildren("neg").size());
		Element perfil = call("GerenciaVendedorSP.getPerfilParceiro", "<requestBody><criterio codVend='3'/></requestBody>").getChild("perfis").getChild("perfil");
		// Partner 5's VAREJO profile sums the same 40.
		assertEquals("VAREJO:40", perfil.getChildText("DESCRTIPPARC") + ":" + perfil.getChildText("SOMAVALOR"));
		assertEquals("LOJA", call("GerenciaVendedorSP.getMaioresParceiros", "<requestBody><criterio codVend='3'/></requestBody>").getChild("mparcs").getChild("mparc").getChildText("DESCRPARC"));
		assertEquals("BEBIDAS", call("GerenciaVendedorSP.getGruposProdutos", "<requestBody><criterio codVend='3'/></requestBody>").getChild("grprods").getChild("grprod").getChildText("DESCRGRUPOPROD"));
		// Seller 4 appears only as the technical seller on note 1, and the query for it returns no
		// products.
		assertEquals(0, call("GerenciaVendedorSP.getProdutos", "<requestBody><criterio codVend='4'/></requestBody>").getChild("prods").getChildren("prod").size());
	}
}

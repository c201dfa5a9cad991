/*
 * Drives CAMServicoFacade through its remote interface and checks the rows left by authentication,
 * partner inclusion, note inclusion, approval, confirmation and the full data load. Each test
 * seeds its rows, usually through sqlComParametrosDaNota, creates the bean from its home and
 * authenticates as MARIA. It passes the resulting AuthenticationInfo to every later call. A note
 * inclusion takes a header map of BigDecimal values and an 'itens' list of item maps with text
 * values, all built by mapa. The helpers notaDeProdutoEServico and notaDeTopQueEmiteNota seed and
 * build notes that other tests then save, alter or confirm.
 */
package br.com.meldaria.mgecomercial.model.facades;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.dwfdata.vo.ParceiroVO;
import br.com.meldaria.ws.HostTestSupport;

import java.io.ByteArrayOutputStream;
import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.naming.InitialContext;

import org.junit.Test;

/** CAMServicoFacade as a remote caller reaches it: the home from the container's naming, then its remote interface. */
public class CAMServicoFacadeBeanTest extends HostTestSupport {

	/**
	 * Builds a map from alternating keys and values. An odd count throws
	 * ArrayIndexOutOfBoundsException at i + 1, a non-String key throws ClassCastException, and a
	 * repeated key keeps its last value.
	 */
	private static Map<String, Object> mapa(Object... chavesValores) {
		Map<String, Object> mapa = new HashMap<String, Object>();
		for (int i = 0; i < chavesValores.length; i += 2) {
			mapa.put((String) chavesValores[i], chavesValores[i + 1]);
		}
		return mapa;
	}

	/** The user MARIA, company 1 and the parameters that a note's inclusion reads, then the test's own rows. */
	private void sqlComParametrosDaNota(String... linhas) throws Exception {
		// MARIA is user 7 in group 2. Every parameter is a boolean 'N' or an integer 0, except
		// CUSTOLOCEMP, which also carries the text '1'.
		sql("INSERT INTO TSIUSU (CODUSU, NOMEUSU, CODGRUPO, INTERNO) VALUES (7, 'MARIA', 2, 'c3aa8dea7faae5b89044a688125e1d7f')", "INSERT INTO TSIEMP (CODEMP, RAZAOSOCIAL) VALUES (1, 'MATRIZ')",
				"INSERT INTO TSIPAR (CHAVE, CODUSU, TIPO, INTEIRO, TEXTO) VALUES ('CUSTOLOCEMP', 0, 'I', 0, '1')", "INSERT INTO TSIPAR (CHAVE, CODUSU, TIPO, LOGICO) VALUES ('com.atraso.por.matriz', 0, 'L', 'N')",
				"INSERT INTO TSIPAR (CHAVE, CODUSU, TIPO, LOGICO) VALUES ('com.seguro.incide.icms', 0, 'L', 'N')", "INSERT INTO TSIPAR (CHAVE, CODUSU, TIPO, LOGICO) VALUES ('com.usa.liberacao.limite', 0, 'L', 'N')",
				"INSERT INTO TSIPAR (CHAVE, CODUSU, TIPO, LOGICO) VALUES ('com.transf.venc.fimsemfer', 0, 'L', 'N')", "INSERT INTO TSIPAR (CHAVE, CODUSU, TIPO, LOGICO) VALUES ('com.gerar.impostos.financeiro', 0, 'L', 'N')",
				"INSERT INTO TSIPAR (CHAVE, CODUSU, TIPO, LOGICO) VALUES ('com.calcular.funrural.noinss', 0, 'L', 'N')", "INSERT INTO TSIPAR (CHAVE, CODUSU, TIPO, LOGICO) VALUES ('com.taxa.boleta.total.nota', 0, 'L', 'N')",
				"INSERT INTO TSIPAR (CHAVE, CODUSU, TIPO, LOGICO) VALUES ('com.taxa.boleta.tipincluso', 0, 'L', 'N')", "INSERT INTO TSIPAR (CHAVE, CODUSU, TIPO, LOGICO) VALUES ('com.preco.por.controle', 0, 'L', 'N')",
				"INSERT INTO TSIPAR (CHAVE, CODUSU, TIPO, LOGICO) VALUES ('com.preco.por.local', 0, 'L', 'N')",
				"INSERT INTO TSIPAR (CHAVE, CODUSU, TIPO, INTEIRO) VALUES ('com.data.base.faturamento', 0, 'I', 0)", "INSERT INTO TSIPAR (CHAVE, CODUSU, TIPO, INTEIRO) VALUES ('com.natureza.padrao.devvendas', 0, 'I', 0)",
				"INSERT INTO TSIPAR (CHAVE, CODUSU, TIPO, INTEIRO) VALUES ('com.conta.padrao.financeiro', 0, 'I', 0)", "INSERT INTO TSIPAR (CHAVE, CODUSU, TIPO, INTEIRO) VALUES ('com.data.para.atualizar.custo', 0, 'I', 0)");
		// Runs as a separate sql call after the shared rows, so each test supplies only what its
		// scenario adds.
		sql(linhas);
	}

	@Test
	public void parcelaDeParceiroConstanteVaiParaEsseParceiro() throws Throwable {
		// Payment plan 2 has one parcel at term 0, and that parcel row names partner 6 with
		// TIPOPAR 'C'. The note itself is for partner 5.
		sqlComParametrosDaNota("INSERT INTO TGFPAR (CODPARC, NOMEPARC, ATIVO) VALUES (5, 'LOJA', 'S')", "INSERT INTO TGFPAR (CODPARC, NOMEPARC, ATIVO) VALUES (6, 'FINANCEIRA', 'S')",
				"INSERT INTO TGFPRO (CODPROD, DESCRPROD, ATIVO, USOPROD, CODVOL) VALUES (10, 'AGUA', 'S', 'R', 'UN')",
				"INSERT INTO TGFEST (CODEMP, CODPROD, CODLOCAL, CONTROLE, CODPARC, TIPO, ESTOQUE, RESERVADO, ATIVO) VALUES (1, 10, 0, ' ', 0, 'P', 50, 5, 'S')",
				"INSERT INTO TGFTOP (CODTIPOPER, DHALTER, TIPMOV, ATIVO, ATUALEST, ATUALFIN, TIPATUALFIN) VALUES (1100, DATE '2020-01-01', 'V', 'S', 'B', 1, 'I')",
				"INSERT INTO TGFTPV (CODTIPVENDA, DHALTER, ATIVO, BASEPRAZO, NROPARCELAS) VALUES (2, DATE '2020-01-01', 'S', 0, 1)",
				"INSERT INTO TGFPPG (CODTIPVENDA, SEQUENCIA, PRAZO, TIPOEMP, TIPOPAR, CODPARC, CODNATPAD, CODCENCUSPAD, CODPROJPAD, CODTIPTITPAD, CODBCOPAD) VALUES (2, 1, 0, 'E', 'C', 6, 0, 0, 0, 0, 0)");
		CAMServicoFacade cam = ((CAMServicoFacadeHome) new InitialContext().lookup(CAMServicoFacadeHome.JNDI_NAME)).create();
		AuthenticationInfo auth = cam.autenticar("MARIA", "123");

		List<Map<String, Object>> itens = new ArrayList<Map<String, Object>>();
		// Item values are text while header values are BigDecimal. 3 × 10 gives VLRTOT 30, which
		// matches VLRNOTA.
		itens.add(mapa("CODPROD", "10", "QTDNEG", "3", "VLRUNIT", "10", "VLRTOT", "30", "CODVOL", "UN", "CODEMP", "1", "CODLOCALORIG", "0", "USOPROD", "R"));
		cam.incluirAlterarNota(mapa("CODPARC", BigDecimal.valueOf(5), "CODTIPOPER", BigDecimal.valueOf(1100), "CODTIPVENDA", BigDecimal.valueOf(2), "CODEMP", BigDecimal.ONE,
				"VLRNOTA", BigDecimal.valueOf(30), "VLRENTRADA", BigDecimal.ZERO, "HRMOV", BigDecimal.valueOf(103000), "DTPRIVCT", new Timestamp(System.currentTimeMillis()), "itens", itens), auth);
		// the parcel row's constant partner (TIPOPAR C) takes the title, not the note's
		assertEquals(Arrays.asList("6:30.00"), column("SELECT CODPARC || ':' || VLRDESDOB FROM TGFFIN"));
	}

	@Test
	public void autenticacaoParceiroENotaComItemFinanceiroAprovacaoEConfirmacao() throws Throwable {
		// Price table 1 (CODTAB 0) prices product 10 at 2.5, which only the full load at the end
		// reads. The stock row holds 50 units with 5 reserved.
		sqlComParametrosDaNota("INSERT INTO TGFTAB (NUTAB, CODTAB, DTVIGOR) VALUES (1, 0, DATE '2020-01-01')",
				"INSERT INTO TGFEXC (NUTAB, CODPROD, CODLOCAL, CONTROLE, VLRVENDA) VALUES (1, 10, 0, ' ', 2.5)",
				"INSERT INTO TGFPAR (CODPARC, NOMEPARC, ATIVO) VALUES (5, 'LOJA', 'S')", "INSERT INTO TGFPRO (CODPROD, DESCRPROD, ATIVO, USOPROD, CODVOL) VALUES (10, 'AGUA', 'S', 'R', 'UN')",
				"INSERT INTO TGFEST (CODEMP, CODPROD, CODLOCAL, CONTROLE, CODPARC, TIPO, ESTOQUE, RESERVADO, ATIVO) VALUES (1, 10, 0, ' ', 0, 'P', 50, 5, 'S')",
				"INSERT INTO TGFTOP (CODTIPOPER, DHALTER, TIPMOV, ATIVO, ATUALEST, ATUALFIN, TIPATUALFIN) VALUES (1100, DATE '2020-01-01', 'V', 'S', 'B', 1, 'I')",
				"INSERT INTO TGFTPV (CODTIPVENDA, DHALTER, ATIVO, BASEPRAZO, NROPARCELAS) VALUES (2, DATE '2020-01-01', 'S', 0, 1)");
		CAMServicoFacade cam = ((CAMServicoFacadeHome) new InitialContext().lookup(CAMServicoFacadeHome.JNDI_NAME)).create();

		AuthenticationInfo auth = cam.autenticar("MARIA", "123");
		// 7 is the CODUSU given to MARIA among the shared rows.
		assertEquals(7, auth.getUserID().intValue());
		// The AssertionError is not an MGEModelException. It escapes the catch, so the test fails
		// if the wrong password is accepted.
		try {
			cam.autenticar("MARIA", "1234");
			throw new AssertionError("senha errada aceita");
		} catch (MGEModelException e) {
			assertTrue(e.getMessage().contains("inválido"));
		}

		ParceiroVO novo = cam.incluirAlterarParceiro(mapa("NOMEPARC", "NOVO", "TIPPESSOA", "F", "NOMECID", "CAMPINAS", "UF", "SP"), auth);
		// Joins the new partner to its city and state to check that NOMECID and UF became city
		// CAMPINAS in state SP.
		assertEquals(Arrays.asList("NOVO:CAMPINAS:SP"), column("SELECT P.NOMEPARC || ':' || C.NOMECID || ':' || U.UF FROM TGFPAR P, TSICID C, TSIUFS U WHERE P.CODPARC = " + novo.getCODPARC() + " AND C.CODCID = P.CODCID AND U.CODUF = C.UF"));
		// 'NOV' matches only the new partner by NOMEPARC; LOJA does not.
		assertEquals(1, cam.buscarParceiro(mapa("CRITERIA", "NOMEPARC", "VALOR", "NOV"), auth).size());
		// The balance is expected to equal ESTOQUE 50, not the 45 left after the reservation.
		assertEquals("50", cam.carregarSaldoProduto(BigDecimal.valueOf(10), auth).get("ESTOQUEDISP").toString());

		List<Map<String, Object>> itens = new ArrayList<Map<String, Object>>();
		itens.add(mapa("CODPROD", "10", "QTDNEG", "3", "VLRUNIT", "10", "VLRTOT", "30", "CODVOL", "UN", "CODEMP", "1", "CODLOCALORIG", "0", "USOPROD", "R"));
		// Ten days ahead in milliseconds, computed in long.
		Timestamp vencimento = new Timestamp(System.currentTimeMillis() + 10L * 24 * 3600 * 1000);
		Collection<?> notas = cam.incluirAlterarNota(mapa("CODPARC", BigDecimal.valueOf(5), "CODTIPOPER", BigDecimal.valueOf(1100), "CODTIPVENDA", BigDecimal.valueOf(2), "CODEMP", BigDecimal.ONE,
				"VLRNOTA", BigDecimal.valueOf(30), "VLRENTRADA", BigDecimal.ZERO, "HRMOV", BigDecimal.valueOf(103000), "DTPRIVCT", vencimento, "itens", itens), auth);
		assertEquals(1, notas.size());
		// One item and one title joined by NUNOTA: quantity 3, ATUALESTOQUE -1 and a single parcel
		// of 30.00, since plan 2 has one parcel.
		assertEquals(Arrays.asList("1:3:-1:30.00"), column("SELECT I.NUNOTA || ':' || I.QTDNEG || ':' || I.ATUALESTOQUE || ':' || F.VLRDESDOB FROM TGFITE I, TGFFIN F WHERE F.NUNOTA = I.NUNOTA"));
		assertEquals(Arrays.asList("30.00"), column("SELECT VLRNOTA FROM TGFCAB"));
		// more than the free stock (45) of the product is refused
		itens.get(0).put("QTDNEG", "46");
		try {
			cam.incluirAlterarNota(mapa("CODPARC", BigDecimal.valueOf(5), "CODTIPOPER", BigDecimal.valueOf(1100), "CODTIPVENDA", BigDecimal.valueOf(2), "CODEMP", BigDecimal.ONE, "HRMOV", BigDecimal.ZERO,
					"VLRENTRADA", BigDecimal.ZERO, "itens", itens), auth);
			throw new AssertionError("estoque insuficiente aceito");
		} catch (MGEModelException e) {
			assertTrue(e.getMessage().contains("Estoque insuficiente"));
		}
		// Approval and then confirmation of note 1 must answer results whose text is empty. The
		// following query must see the one remaining note with status 'L' and approved 'S'.
		assertEquals("", cam.aprovarNota(mapa("NUNOTA", BigDecimal.ONE), auth).toString());
		assertEquals("", cam.confirmarNota(mapa("NUNOTA", BigDecimal.ONE), auth).toString());
		assertEquals(Arrays.asList("L:S"), column("SELECT STATUSNOTA || ':' || APROVADO FROM TGFCAB"));

		ByteArrayOutputStream saida = new ByteArrayOutputStream();
		// cargaProduto 'S' asks for products. The checks look for the TGFPRO entity with product
		// 10 and for the 2.5 sale price from table 1 in the UTF-8 text.
		cam.cargaTotal(mapa("cargaProduto", "S"), auth, saida);
		assertTrue(saida.toString("UTF-8").contains("<entity name=\"TGFPRO\"><linhas><linha CODPROD=\"10\" DESCRPROD=\"AGUA\""));
		assertTrue(saida.toString("UTF-8").contains(" VLRVENDA=\"2.5"));
	}

	@Test
	public void notaEPIComItemSemEmpresaFicaNaEmpresaDoCabecalho() throws Throwable {
		// No TSIUSU row and no authentication: this test builds its own AuthenticationInfo and
		// seeds only the parameters the EPI inclusion reads. Its TOP uses movement 'Q' with
		// ATUALFIN 0.
		sql("INSERT INTO TSIEMP (CODEMP, RAZAOSOCIAL) VALUES (1, 'MATRIZ')", "INSERT INTO TSIPAR (CHAVE, CODUSU, TIPO, LOGICO) VALUES ('com.atraso.por.matriz', 0, 'L', 'N')",
				"INSERT INTO TSIPAR (CHAVE, CODUSU, TIPO, LOGICO) VALUES ('com.seguro.incide.icms', 0, 'L', 'N')", "INSERT INTO TSIPAR (CHAVE, CODUSU, TIPO, LOGICO) VALUES ('com.usa.liberacao.limite', 0, 'L', 'N')",
				"INSERT INTO TSIPAR (CHAVE, CODUSU, TIPO, LOGICO) VALUES ('com.taxa.boleta.total.nota', 0, 'L', 'N')", "INSERT INTO TSIPAR (CHAVE, CODUSU, TIPO, LOGICO) VALUES ('com.taxa.boleta.tipincluso', 0, 'L', 'N')",
				"INSERT INTO TSIPAR (CHAVE, CODUSU, TIPO, LOGICO) VALUES ('com.preco.por.controle', 0, 'L', 'N')", "INSERT INTO TSIPAR (CHAVE, CODUSU, TIPO, LOGICO) VALUES ('com.preco.por.local', 0, 'L', 'N')",
				"INSERT INTO TGFPAR (CODPARC, NOMEPARC, ATIVO) VALUES (5, 'LOJA', 'S')", "INSERT INTO TGFPRO (CODPROD, DESCRPROD, ATIVO, USOPROD, CODVOL) VALUES (10, 'LUVA', 'S', 'R', 'UN')",
				"INSERT INTO TGFEST (CODEMP, CODPROD, CODLOCAL, CONTROLE, CODPARC, TIPO, ESTOQUE, RESERVADO, ATIVO) VALUES (1, 10, 0, ' ', 0, 'P', 50, 5, 'S')",
				"INSERT INTO TGFTOP (CODTIPOPER, DHALTER, TIPMOV, ATIVO, ATUALEST, ATUALFIN, TIPATUALFIN) VALUES (1100, DATE '2020-01-01', 'Q', 'S', 'B', 0, 'I')",
				"INSERT INTO TGFTPV (CODTIPVENDA, DHALTER, ATIVO, BASEPRAZO, NROPARCELAS) VALUES (2, DATE '2020-01-01', 'S', 0, 1)");
		CAMServicoFacade cam = ((CAMServicoFacadeHome) new InitialContext().lookup(CAMServicoFacadeHome.JNDI_NAME)).create();
		List<Map<String, Object>> itens = new ArrayList<Map<String, Object>>();
		// This item has no CODEMP; the expected TGFITE row takes company 1 from the header.
		itens.add(mapa("CODPROD", "10", "QTDNEG", "3", "VLRUNIT", "10", "VLRTOT", "30", "CODVOL", "UN", "CODLOCALORIG", "0", "USOPROD", "R"));
		// The AuthenticationInfo is built directly as SUP with zero ids. The answer must hold
		// exactly one note.
		assertEquals(1, cam.incluirAlterarNotaEPI(mapa("CODPARC", BigDecimal.valueOf(5), "CODTIPOPER", BigDecimal.valueOf(1100), "CODTIPVENDA", BigDecimal.valueOf(2), "CODEMP", BigDecimal.ONE,
				"VLRNOTA", BigDecimal.valueOf(30), "HRMOV", BigDecimal.ZERO, "VLRENTRADA", BigDecimal.ZERO, "itens", itens), new AuthenticationInfo("SUP", BigDecimal.ZERO, BigDecimal.ZERO, 0)).size());
		assertEquals(Arrays.asList("1:10:3"), column("SELECT CODEMP || ':' || CODPROD || ':' || QTDNEG FROM TGFITE"));
	}

	@Test
	public void notaComProdutoEServicoNoMesmoCentroDeResultadoTemUmaLinhaDeRateio() throws Throwable {
		// Product and service both sit in cost centre 10, while the header's own CODCENCUS is 1.
		Map<String, Object> nota = notaDeProdutoEServico(10);
		CAMServicoFacade cam = ((CAMServicoFacadeHome) new InitialContext().lookup(CAMServicoFacadeHome.JNDI_NAME)).create();
		AuthenticationInfo auth = cam.autenticar("MARIA", "123");
		cam.incluirAlterarNota(nota, auth);
		// the product and the service share the cost centre: one group, the whole note
		assertEquals(Arrays.asList("E:10:100.0000"), column("SELECT ORIGEM || ':' || CODCENCUS || ':' || PERCRATEIO FROM TGFRAT"));
	}

	@Test
	public void ipiDaEmbalagemIncluidoEntraNoRateioDosProdutos() throws Throwable {
		// The service goes to cost centre 20, so product and service fall into two groups.
		Map<String, Object> nota = notaDeProdutoEServico(20);
		CAMServicoFacade cam = ((CAMServicoFacadeHome) new InitialContext().lookup(CAMServicoFacadeHome.JNDI_NAME)).create();
		AuthenticationInfo auth = cam.autenticar("MARIA", "123");
		cam.incluirAlterarNota(nota, auth);
		// packaging IPI of 10 included in the note: the products weigh 30 + 10 of the 60
		sql("UPDATE TGFCAB SET TIPIPIEMB = 'I', IPIEMB = 10");
		// Putting NUNOTA into the same map makes the second call alter note 1 instead of inserting
		// a new note. The apportionment is then expected to be recomputed with the packaging IPI
		// set above.
		nota.put("NUNOTA", BigDecimal.ONE);
		cam.incluirAlterarNota(nota, auth);
		// 40 / 60 = 66.6667% for centre 10 and 20 / 60 = 33.3333% for centre 20, to four places.
		assertEquals(Arrays.asList("10:66.6667", "20:33.3333"), column("SELECT CODCENCUS || ':' || PERCRATEIO FROM TGFRAT ORDER BY CODCENCUS"));
	}

	/** The partner, a product of cost centre 10 and a service of the given cost centre in stock, and a TOP that apportions by product; answers the note of both, 30 + 20. */
	private Map<String, Object> notaDeProdutoEServico(int codCenCusServico) throws Throwable {
		// TOP 1100 has RATAUTPROD 'S'. Product 10 is fixed at centre 10, and service 11 (USOPROD
		// 'S') takes the centre passed in, concatenated into its insert.
		sqlComParametrosDaNota("INSERT INTO TGFPAR (CODPARC, NOMEPARC, ATIVO) VALUES (5, 'LOJA', 'S')", "INSERT INTO TGFGRU (CODGRUPOPROD) VALUES (1)",
				"INSERT INTO TGFPRO (CODPROD, DESCRPROD, ATIVO, USOPROD, CODVOL, CODGRUPOPROD, CODCENCUS) VALUES (10, 'AGUA', 'S', 'R', 'UN', 1, 10)",
				"INSERT INTO TGFPRO (CODPROD, DESCRPROD, ATIVO, USOPROD, CODVOL, CODGRUPOPROD, CODCENCUS) VALUES (11, 'ENTREGA', 'S', 'S', 'UN', 1, " + codCenCusServico + ")",
				"INSERT INTO TGFEST (CODEMP, CODPROD, CODLOCAL, CONTROLE, CODPARC, TIPO, ESTOQUE, RESERVADO, ATIVO) VALUES (1, 10, 0, ' ', 0, 'P', 50, 5, 'S')",
				"INSERT INTO TGFEST (CODEMP, CODPROD, CODLOCAL, CONTROLE, CODPARC, TIPO, ESTOQUE, RESERVADO, ATIVO) VALUES (1, 11, 0, ' ', 0, 'P', 50, 5, 'S')",
				"INSERT INTO TGFTOP (CODTIPOPER, DHALTER, TIPMOV, ATIVO, ATUALEST, ATUALFIN, TIPATUALFIN, RATAUTPROD) VALUES (1100, DATE '2020-01-01', 'V', 'S', 'B', 1, 'I', 'S')",
				"INSERT INTO TGFTPV (CODTIPVENDA, DHALTER, ATIVO, BASEPRAZO, NROPARCELAS) VALUES (2, DATE '2020-01-01', 'S', 0, 1)");
		List<Map<String, Object>> itens = new ArrayList<Map<String, Object>>();
		itens.add(mapa("CODPROD", "10", "QTDNEG", "3", "VLRUNIT", "10", "VLRTOT", "30", "CODVOL", "UN", "CODEMP", "1", "CODLOCALORIG", "0", "USOPROD", "R"));
		itens.add(mapa("CODPROD", "11", "QTDNEG", "1", "VLRUNIT", "20", "VLRTOT", "20", "CODVOL", "UN", "CODEMP", "1", "CODLOCALORIG", "0", "USOPROD", "R"));
		// VLRNOTA 50 is 30 + 20, the totals of the two items.
		return mapa("CODPARC", BigDecimal.valueOf(5), "CODTIPOPER", BigDecimal.valueOf(1100), "CODTIPVENDA", BigDecimal.valueOf(2), "CODEMP", BigDecimal.ONE, "CODCENCUS", BigDecimal.ONE,
				"VLRNOTA", BigDecimal.valueOf(50), "VLRENTRADA", BigDecimal.ZERO, "HRMOV", BigDecimal.valueOf(103000), "DTPRIVCT", new Timestamp(System.currentTimeMillis()), "itens", itens);
	}

	/** A note of a TOP that emits notes (model 1), with its seller, cost centre, carrier and the partner's address, ready to be confirmed. */
	private CAMServicoFacade notaDeTopQueEmiteNota(AuthenticationInfo[] auth) throws Throwable {
		// Adds display masks for quantity and sale value to the shared parameters. Plan 2 carries
		// the description 'A VISTA'.
		sqlComParametrosDaNota("INSERT INTO TSIPAR (CHAVE, CODUSU, TIPO, TEXTO) VALUES ('com.mascara.quantidade', 0, 'T', '#,##0.###')",
				"INSERT INTO TSIPAR (CHAVE, CODUSU, TIPO, TEXTO) VALUES ('com.mascara.valor.venda', 0, 'T', '#,##0.00')", "INSERT INTO TGFVEN (CODVEND, APELIDO) VALUES (3, 'JOAO')",
				"INSERT INTO TSICUS (CODCENCUS, DESCRCENCUS) VALUES (10, 'VENDAS')", "INSERT INTO TSIEND (CODEND, NOMEEND) VALUES (1, 'RUA A')", "INSERT INTO TSIBAI (CODBAI, NOMEBAI) VALUES (1, 'CENTRO')",
				"INSERT INTO TSICID (CODCID, NOMECID) VALUES (1, 'CAMPINAS')", "INSERT INTO TGFPAR (CODPARC, NOMEPARC, ATIVO, CODEND, CODBAI, CODCID) VALUES (5, 'LOJA', 'S', 1, 1, 1)",
				"INSERT INTO TGFPAR (CODPARC, NOMEPARC, ATIVO) VALUES (9, 'TRANSP', 'S')", "INSERT INTO TGFPRO (CODPROD, DESCRPROD, ATIVO, USOPROD, CODVOL) VALUES (10, 'AGUA', 'S', 'R', 'UN')",
				"INSERT INTO TGFEST (CODEMP, CODPROD, CODLOCAL, CONTROLE, CODPARC, TIPO, ESTOQUE, RESERVADO, ATIVO) VALUES (1, 10, 0, ' ', 0, 'P', 50, 5, 'S')",
				"INSERT INTO TGFTOP (CODTIPOPER, DHALTER, TIPMOV, ATIVO, ATUALEST, ATUALFIN, TIPATUALFIN, EMITENOTA, CODMODNF) VALUES (1100, DATE '2020-01-01', 'V', 'S', 'B', 1, 'I', 'S', 1)",
				"INSERT INTO TGFTPV (CODTIPVENDA, DHALTER, ATIVO, BASEPRAZO, NROPARCELAS, DESCRTIPVENDA) VALUES (2, DATE '2020-01-01', 'S', 0, 1, 'A VISTA')");
		CAMServicoFacade cam = ((CAMServicoFacadeHome) new InitialContext().lookup(CAMServicoFacadeHome.JNDI_NAME)).create();
		// The one-element array hands the authentication back to the caller alongside the facade.
		auth[0] = cam.autenticar("MARIA", "123");
		List<Map<String, Object>> itens = new ArrayList<Map<String, Object>>();
		itens.add(mapa("CODPROD", "10", "QTDNEG", "3", "VLRUNIT", "10", "VLRTOT", "30", "CODVOL", "UN", "CODEMP", "1", "CODLOCALORIG", "0", "USOPROD", "R"));
		cam.incluirAlterarNota(mapa("CODPARC", BigDecimal.valueOf(5), "CODTIPOPER", BigDecimal.valueOf(1100), "CODTIPVENDA", BigDecimal.valueOf(2), "CODEMP", BigDecimal.ONE, "CODCENCUS", BigDecimal.TEN,
				"CODVEND", BigDecimal.valueOf(3), "VLRNOTA", BigDecimal.valueOf(30), "VLRENTRADA", BigDecimal.ZERO, "HRMOV", BigDecimal.valueOf(103000), "DTPRIVCT", new Timestamp(System.currentTimeMillis()), "itens", itens), auth[0]);
		// The carrier is written straight into TGFCAB after inclusion, because the inclusion map
		// carries none.
		sql("UPDATE TGFCAB SET CODPARCTRANSP = 9");
		return cam;
	}

	@Test
	public void confirmarNotaDeTopQueEmiteNotaImprime() throws Throwable {
		AuthenticationInfo[] auth = new AuthenticationInfo[1];
		CAMServicoFacade cam = notaDeTopQueEmiteNota(auth);
		// VLROUTROS is set to 0 here, while the sibling test confirms with the value the inclusion
		// stored.
		sql("UPDATE TGFCAB SET VLROUTROS = 0");
		assertEquals("", cam.confirmarNota(mapa("NUNOTA", BigDecimal.ONE), auth[0]).toString());
	}

	@Test
	public void confirmarNotaSemOutrasDespesasImprimeZero() throws Throwable {
		AuthenticationInfo[] auth = new AuthenticationInfo[1];
		CAMServicoFacade cam = notaDeTopQueEmiteNota(auth);
		// the note as its inclusion leaves it: no other expenses (VLROUTROS null)
		assertEquals("", cam.confirmarNota(mapa("NUNOTA", BigDecimal.ONE), auth[0]).toString());
	}
}
